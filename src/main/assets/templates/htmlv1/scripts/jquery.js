/* Served to pages that load the template's jquery.js: $(fn) runs fn once the page is loaded,
   $(selector) gives the matching elements. */
function $(a) {
	if (typeof a == "function")
		document.addEventListener("DOMContentLoaded", a);
	else
		return document.querySelectorAll(a);
}
