// Placeholder: stands in for the es2015-shim.js of yFiles (yFiles, a graph renderer, is not in the tree).
