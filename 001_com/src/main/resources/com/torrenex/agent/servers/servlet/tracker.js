// End-user monitoring: reports the page load time of this page to the agent, which files it under
// the request id that the injected script set in __torrenex.id.
(function () {
    function report() {
        var timing = window.performance && window.performance.timing;
        if (!window.__torrenex || !timing || !timing.navigationStart) {
            return;
        }
        var end = timing.loadEventEnd || timing.loadEventStart || new Date().getTime();
        var time = Math.max(0, end - timing.navigationStart);
        var request = new XMLHttpRequest();
        request.open("GET", "@LOAD_TIME@?id=" + encodeURIComponent(window.__torrenex.id) + "&t=" + time, true);
        request.send();
    }
    if (document.readyState === "complete") {
        setTimeout(report, 0);
    } else {
        window.addEventListener("load", function () { setTimeout(report, 0); });
    }
})();
