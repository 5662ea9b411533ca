// Folds the branches of the contents tree; the branch of the entry named by the page's anchor
// is opened. A branch opens and closes by a tap on its mark or its folder name.
function show(list, open) {
	list.style.display = open ? "block" : "none";
	list.mark.innerHTML = open ? "&minus; " : "+ ";
}

function fold(item, list) {
	var mark = document.createElement("span");
	item.insertBefore(mark, item.firstChild);
	list.mark = mark;
	show(list, false);
	var toggle = function () { show(list, list.style.display == "none"); };
	mark.onclick = toggle;
	if (mark.nextSibling.tagName == "SPAN") mark.nextSibling.onclick = toggle;
}

window.onload = function () {
	var items = document.getElementsByTagName("li");
	for (var i = 0; i < items.length; i++) {
		var list = items[i].getElementsByTagName("ul")[0];
		if (list) fold(items[i], list);
	}
	var current = document.getElementById(location.hash.substring(1));
	if (current) {
		for (var e = current.parentNode; e; e = e.parentNode) {
			if (e.mark) show(e, true);
		}
		current.style.fontWeight = "bold";
		current.scrollIntoView();
	}
};
