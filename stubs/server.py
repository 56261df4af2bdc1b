#!/usr/bin/env python3
"""Stand-in for the servers this app talks to, all on this machine in one program: the app's backend
API, the sign-in provider, the message hub and the collector SDK's tag server. Each part lives in its
own module beside this file and lists its ROUTES (method, path regex, handler) and, for WebSockets,
WS_ROUTES (path regex, handler). A handler gets a Request and returns (status, body[, headers]);
a dict or list body is sent as JSON. Paths under /_stub/ are for tests and the start command: they
tell a part what happened (a code was scanned) or show what a part was sent.
Stand-ins for outside libraries that no registry serves are in stubs/src, compiled with the app.

Usage: python3 stubs/server.py [port]   (default 18089)
"""
import base64, hashlib, importlib, json, os, re, socket, struct, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
PARTS = sorted(f[:-3] for f in os.listdir(os.path.dirname(os.path.abspath(__file__)))
               if f.endswith(".py") and f != "server.py")


class Request:
    def __init__(self, handler, body):
        split = urlsplit(handler.path)
        self.method, self.path, self.headers, self.body = handler.command, split.path, handler.headers, body
        self.query = {k: v[-1] for k, v in parse_qs(split.query, keep_blank_values=True).items()}
        self.match = None

    def text(self):
        return self.body.decode("utf-8") if self.body else ""

    def json(self):
        return json.loads(self.body) if self.body else None

    def form(self):
        return {k: v[-1] for k, v in parse_qs(self.text(), keep_blank_values=True).items()}


class WebSocket:
    """The server side of one WebSocket connection (RFC 6455), text frames only."""

    def __init__(self, sock):
        self.sock, self.lock, self.closed = sock, threading.Lock(), False

    def send(self, text):
        data = text.encode("utf-8")
        head = bytes([0x81])
        if len(data) < 126:
            head += bytes([len(data)])
        elif len(data) < 65536:
            head += bytes([126]) + struct.pack(">H", len(data))
        else:
            head += bytes([127]) + struct.pack(">Q", len(data))
        with self.lock:
            self.sock.sendall(head + data)

    def _read(self, n):
        buf = b""
        while len(buf) < n:
            chunk = self.sock.recv(n - len(buf))
            if not chunk:
                raise EOFError()
            buf += chunk
        return buf

    def receive(self):
        """The next text message, or None once the peer closed."""
        message = b""
        try:
            while True:
                b0, b1 = self._read(2)
                length = b1 & 0x7F
                if length == 126:
                    length = struct.unpack(">H", self._read(2))[0]
                elif length == 127:
                    length = struct.unpack(">Q", self._read(8))[0]
                mask = self._read(4) if b1 & 0x80 else b"\0\0\0\0"
                payload = bytes(c ^ mask[i % 4] for i, c in enumerate(self._read(length)))
                opcode = b0 & 0x0F
                if opcode == 8:
                    self.closed = True
                    return None
                if opcode == 9:
                    with self.lock:
                        self.sock.sendall(bytes([0x8A, len(payload)]) + payload)
                    continue
                if opcode in (0, 1, 2):
                    message += payload
                    if b0 & 0x80:
                        return message.decode("utf-8")
        except (EOFError, OSError):
            self.closed = True
            return None


def routes(name):
    found = []
    for part in PARTS:
        found += [(r[0], re.compile(r[1]), r[2]) if len(r) == 3 else (None, re.compile(r[0]), r[1])
                  for r in getattr(importlib.import_module(part), name, [])]
    return found


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_LOG"):
            sys.stderr.write("stub: " + fmt % args + "\n")

    def handle_any(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        request = Request(self, body)
        if self.headers.get("Upgrade", "").lower() == "websocket":
            for _, pattern, handler in WS:
                request.match = pattern.fullmatch(request.path)
                if request.match:
                    return self.upgrade(request, handler)
        for method, pattern, handler in HTTP:
            request.match = pattern.fullmatch(request.path)
            if request.match and method in (request.method, "*"):
                result = handler(request)
                return self.answer(*result)
        self.answer(404, {"error": "no route for %s %s" % (request.method, request.path)})

    def answer(self, status, body=b"", headers=None):
        if isinstance(body, (dict, list)):
            body, kind = json.dumps(body).encode("utf-8"), "application/json"
        elif isinstance(body, str):
            body, kind = body.encode("utf-8"), "text/html; charset=utf-8"
        else:
            kind = "application/octet-stream"
        self.send_response(status)
        headers = dict(headers or {})
        headers.setdefault("Content-Type", kind)
        for key, value in headers.items():
            for one in (value if isinstance(value, list) else [value]):
                self.send_header(key, one)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def upgrade(self, request, handler):
        accept = base64.b64encode(hashlib.sha1(
            (self.headers["Sec-WebSocket-Key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest()).decode()
        self.send_response(101)
        self.send_header("Upgrade", "websocket")
        self.send_header("Connection", "Upgrade")
        self.send_header("Sec-WebSocket-Accept", accept)
        self.end_headers()
        self.wfile.flush()
        self.close_connection = True
        handler(request, WebSocket(self.connection))

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = handle_any


HTTP, WS = routes("ROUTES"), routes("WS_ROUTES")

if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18089
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("stubs listening on http://127.0.0.1:%d (%s)" % (port, ", ".join(PARTS)), flush=True)
    server.serve_forever()
