// Opens this session's push stream in a hidden iframe and keeps it open: again when a response
// ends, and again when no heartbeat came for the timeout.
(function () {
	var frame = "${frame}";
	var url = "${location}";
	var timeout = ${timeout};
	var iframe;

	function open() {
		// head.html's _cbeat moves this deadline on with each heartbeat
		window._cdeadline = new Date().getTime() + timeout;
		iframe.src = url;
	}

	function start() {
		iframe = document.createElement("iframe");
		iframe.name = frame;
		iframe.style.display = "none";
		document.body.appendChild(iframe);
		open();
		iframe.onload = open;
		setInterval(function () {
			if (new Date().getTime() > window._cdeadline) {
				open();
			}
		}, timeout);
	}

	if (document.body) {
		start();
	} else {
		window.addEventListener("load", start);
	}
})();
