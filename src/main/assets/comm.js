/* Injected by HtmlCWActivity into every courseware page; the player calls these functions. */

/* The page is ready: the player starts the item's audio. */
function initPlay() {
	window.webviewModel.initPlay();
}

/* Marks the part being read (an event cue point). */
function setAct(id) {
	var e = document.getElementById(id);
	if (e)
		e.className += " act";
}

function unSetAct(id) {
	var e = document.getElementById(id);
	if (e)
		e.className = e.className.replace(/(^| )act\b/g, "");
}

/* Scrolls the part being read into view ("follow"). */
function setScroll(selector) {
	var e = document.querySelector(selector);
	if (e)
		e.scrollIntoView();
}
