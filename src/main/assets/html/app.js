// What every page does: the bridge to the app (ContentFragment's JSChromeClient reads these
// prompt messages), the page's params, and the store's web service through the app.

function app(method, args) {
	args = args || {};
	args.method = method;
	return prompt(JSON.stringify(args), "");
}

var params = JSON.parse(app("params") || "{}");
var isVulkancic = app("isVulkancic") == "true";
// The store's and the content sites, as the carousel picks them.
var site = isVulkancic ? "9ded0326-fa73-4014-b1b4-d6d3658a738f" : "2936a6b0-d7b6-442f-944e-8b2ef31bc92c";
var cmsSite = isVulkancic ? "4629c2f5-d719-41af-868d-8332cade124d" : "32f50b4a-cab6-41cd-880c-78fb757f8b28";
var requests = 0;

// GET when data is left out, else POST of data as JSON; done gets the answer, or null on a failure.
function request(url, data, done) {
	var callback = "answer" + (++requests);
	window[callback] = function (text) {
		done(text == null ? null : JSON.parse(text));
	};
	app("request", {url: url, callback: callback, params: data ? JSON.stringify(data) : ""});
}

function load(url, data, replaceHistory) {
	app("load", {url: url, backText: "Nazad", params: JSON.stringify(data || {}), replaceHistory: !!replaceHistory});
}

function title(text) {
	document.title = text;
	app("title", {title: text});
}

function notice(mode, url) {
	app("fullsizepic", {mode: mode, url: url || ""});
}

function user() {
	return JSON.parse(app("loginDetails") || "{}");
}

function esc(text) {
	return String(text).replace(/&/g, "&amp;").replace(/</g, "&lt;");
}

function show(html) {
	document.getElementById("content").innerHTML = html == null ? "<p>Greška u vezi sa serverom.</p>" : html;
}

// A list of items, each opened by a tap.
function list(items, text, open) {
	show(items == null ? null : items.length ? "" : "<p>Nema rezultata.</p>");
	(items || []).forEach(function (item) {
		var a = document.createElement("a");
		a.className = "item";
		a.innerHTML = text(item);
		a.onclick = function () { open(item); };
		document.getElementById("content").appendChild(a);
	});
}

function books(items) {
	list(items, function (b) {
		return "<img src=\"" + esc(b.img) + "\"><b>" + esc(b.title) + "</b><br>" + esc(b.author) + "<br>" + b.price + " din.";
	}, function (b) {
		load("book-preview.html", {uid: b.uid});
	});
}

// Logs in again with the saved details when the app has no token yet.
function loggedIn(done) {
	var u = user();
	if (!u.username)
		return done(false);
	if (app("loginCookie") == "true")
		return done(true);
	request("login", {username: u.username, password: u.password}, function (answer) {
		if (answer)
			app("setLoginCookie", {cookie: answer.token});
		done(answer != null);
	});
}

// The cart's and the wishlist's counts, at the start and whenever the app comes back to the front.
function backToApp(done) {
	loggedIn(function (yes) {
		if (!yes)
			return done && done();
		request("cart", null, function (cart) {
			if (cart)
				app("cartCount", {count: cart.count});
			request("wishlist", null, function (wishlist) {
				if (wishlist)
					app("wishlistCount", {count: wishlist.items.length});
				if (done)
					done();
			});
		});
	});
}
