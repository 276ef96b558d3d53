// What the service draws on the page, and the messages the page sends back through console.log.
function send(msg) { console.log('yong:' + msg); }

var Render = {
	showCandidates: function(words, selectIndex, hasNextPage, tips, code) {
		var bar = document.getElementById('cands');
		bar.innerHTML = '';
		words.forEach(function(word, i) {
			var b = document.createElement('button');
			b.textContent = word + (tips && tips[i] ? ' (' + tips[i] + ')' : '');
			if (i == selectIndex) b.className = 'selected';
			b.onclick = function() { send('select ' + i); };
			bar.appendChild(b);
			var q = document.createElement('button');
			q.textContent = '?';
			q.onclick = function() { send('query ' + i); };
			bar.appendChild(q);
		});
		document.getElementById('page').disabled = !hasNextPage;
		var c = document.getElementById('code');
		if (c) c.textContent = code ? code.got + code.code.slice(0, code.caret) + '|' + code.code.slice(code.caret) : '';
	},
	setState: function(lang, name) {
		var s = document.getElementById('state');
		if (s) s.textContent = (lang == 1 ? '英' : '中') + (name ? ' ' + name : '');
	},
	hint: function(show) {
		var h = document.getElementById('hint');
		if (h) h.style.display = show ? '' : 'none';
	}
};

window.onload = function() {
	document.getElementById('page').onclick = function() { send('page'); };
	send('init');
};
