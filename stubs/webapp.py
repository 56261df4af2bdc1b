"""Stand-in for the web app the native app hosts in its WebView (app_url: /app/). It serves the
page; under Robolectric the page's script does not run and the start command plays it, but the page
shows the protocol: the page calls window.Android.performNativeAction with {"action", "data"} JSON,
and the app answers through window.onNativeAction with JSON of the same form."""

PAGE = """<!doctype html>
<html><head><meta charset="utf-8"><title>Trumf</title></head>
<body>
<pre id="log"></pre>
<script>
window.onNativeAction = function (json) {
  document.getElementById("log").textContent += json + "\\n";
};
function send(action, data) {
  if (window.Android) window.Android.performNativeAction(JSON.stringify({action: action, data: data}));
}
send("LoadingComplete");
</script>
</body></html>
"""


def page(request):
    return 200, PAGE


ROUTES = [
    ("GET", r"/app(/.*)?", page),
]
