/*
 * Stand-in fuer Strapdown.js, das keine Registry liefert: zeigt das Markdown im
 * <xmp> der Seite als HTML, gerendert mit dem npm-Paket marked (ohne Themes).
 */
(function () {
  var marked = new URL('../node_modules/marked/lib/marked.esm.js', document.currentScript.src);
  import(marked.href).then(function (m) {
    var xmp = document.querySelector('xmp');
    var inhalt = document.createElement('div');
    inhalt.id = 'content';
    inhalt.innerHTML = m.marked.parse(xmp.textContent);
    xmp.parentNode.replaceChild(inhalt, xmp);
  });
})();
