/*
 * Serializes a call tree under the label of the chosen view by walking it with a visitor. preVisit
 * opens an object for each node, plus a children array when the node has children. postVisit
 * closes them in reverse order, so children nest inside their parent's object. The root gets no
 * object of its own, only its children array. Times are formatted in milliseconds, which the
 * constructor sets.
 */
package com.torrenex.report;

import com.torrenex.agent.calltree.CallTreeNode;
import com.torrenex.agent.sampling.TreeNode;
import com.torrenex.report.export.base.ExportSource;

import java.util.concurrent.TimeUnit;

public class CallTreeExporter extends ExportSource<CallTreeExporter> {

	/**
	 * Labels the export as callTree or hotSpots through toString. The constructor passes this
	 * label to the superclass.
	 */
	public static enum TreeView {
		CALL_TREE("callTree"),
		HOT_SPOTS("hotSpots");
		
		private TreeView(String label) {
			this.label = label;
		}
		
		private final String label;
		
		@Override
		public String toString() {
			return label;
		}
	}
	
	private CallTreeNode root;

	public CallTreeExporter(TreeView view, CallTreeNode root) {
		super(view.toString());
		this.root = root;
		setTimeUnit(TimeUnit.MILLISECONDS);
	}

	@Override
	protected void writeBody() {
		root.visit(getVisitOrder(), new TreeNode.NodeVisitor() {
	
			public boolean enter(CallTreeNode node) throws Exception {
				if (node != root) {
					writer.startObject();
					
					String name = node.getClassName();
					
					if (isVerbose()) {
						boolean showTime = true;
						boolean showInherent = true;
						// Pseudo-nodes are recognized by these dot-prefixed class names, and each
						// gets a type text instead of class and method. Some of them suppress the
						// total time or the inherent time. A remote VM node carries the VM in its
						// method name.
						switch (name) {
							case ".policy_detection":
								writer.stringValue("type", "Unsampled time before policy violation");
								showInherent = false;
								break;
							case ".filtered":
								writer.stringValue("type", "Time in fully filtered methods");
								showInherent = false;
								break;
							case ".below":
								writer.stringValue("type", "Transaction duration below sampling threshold");
								showTime = false;
								break;
							case ".remote_vm":
								writer.stringValue("remoteVm",  node.getMethodName());
								break;
							default:
								writer.stringValue("className", node.getClassName()).
									stringValue("methodName", node.getMethodName()).
									numberValue("lineNumber", node.getLine());
						}
						if (showTime && withTime) {
							writer.numberValue("time", formatTime(node.getTime()));
							if (showInherent) {
								writer.numberValue("inherent", formatTime(node.getSelfTime()));
							}
						}
					} else {
						// Outside verbose mode the three pseudo-node kinds get no fields. Their
						// object is still opened and closed, so their children keep their place in
						// the tree.
						if (!(name.equals(".policy_detection") ||
							name.equals(".filtered") ||
							name.equals(".below"))) {
							writer.stringValue("className", node.getClassName()).
								stringValue("methodName", node.getMethodName()).
								numberValue("lineNumber", node.getLine());
							if (withTime) {
								writer.numberValue("time", formatTime(node.getTime())).numberValue("inherent", formatTime(node.getSelfTime()));
							}
						}
					}
				}
				
				if (node.getChildCount() > 0) {
					writer.startArray("children");
				}
	
				return true;
			}
	
			public void exit(CallTreeNode node) throws Exception {
				if (node.getChildCount() > 0) {
					writer.endArray();
				}
	
				if (node != root) {
					writer.endObject();
				}
			}
			
			@Override
			public void postVisit(TreeNode node) throws Exception {
				exit((CallTreeNode) node);
			}
			
			@Override
			public boolean preVisit(TreeNode node) throws Exception {
				return enter((CallTreeNode) node);
			}
		});
	
	}

}
