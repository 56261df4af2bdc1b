"""Stand-in for the message hub: an ASP.NET Core SignalR hub speaking the JSON hub protocol over
WebSocket, reached with the address and access token the API's negotiate (qr.py) hands out.

POST /hub/client/negotiate       SignalR's own negotiate (version 1, WebSockets only)
WS   /hub/client?id=<token>      the connection: handshake, pings, close
POST /_stub/hub/scanned {"code"} the code was scanned at a till: its member's connections get the
                                 "Receive" message of a resolved NotifyScanned request
GET  /_stub/hub                  the open connections (their members)
"""
import json, secrets, threading, time, uuid
from datetime import datetime, timezone

import qr

RS = "\x1e"
LOCK = threading.Lock()
PENDING = {}     # connection token -> member, negotiated but not yet connected
OPEN = {}        # connection token -> (member, WebSocket)


def hub_member(request):
    auth = request.headers.get("Authorization") or ""
    token = auth[7:].strip() if auth.startswith("Bearer ") else ""
    with qr.LOCK:
        return qr.HUB_TOKENS.get(token)


def negotiate(request):
    who = hub_member(request)
    if who is None:
        return 401, {"error": "unauthorized"}
    connection_token = secrets.token_urlsafe(16)
    with LOCK:
        PENDING[connection_token] = who
    return 200, {"negotiateVersion": 1, "connectionId": secrets.token_urlsafe(16),
                 "connectionToken": connection_token,
                 "availableTransports": [{"transport": "WebSockets", "transferFormats": ["Text", "Binary"]}]}


def send(ws, message):
    ws.send(json.dumps(message) + RS)


def next_record(ws, buffer):
    """Reads until the buffer holds a whole record; gives it and the rest, or None when the socket closes."""
    while RS not in buffer:
        text = ws.receive()
        if text is None:
            return None, buffer
        buffer += text
    return buffer.split(RS, 1)


def connection(request, ws):
    token = request.query.get("id", "")
    with LOCK:
        who = PENDING.pop(token, None)
    if who is None:
        return
    handshake, buffer = next_record(ws, "")
    if handshake is None:
        return
    if json.loads(handshake).get("protocol") != "json":
        ws.send(json.dumps({"error": "Only the json protocol is supported."}) + RS)
        return
    ws.send("{}" + RS)
    with LOCK:
        OPEN[token] = (who, ws)

    def ping():
        while not ws.closed:
            time.sleep(15)
            try:
                send(ws, {"type": 6})
            except OSError:
                return
    threading.Thread(target=ping, daemon=True).start()
    try:
        while True:
            record, buffer = next_record(ws, buffer)
            if record is None or json.loads(record).get("type") == 7:
                return
    finally:
        with LOCK:
            OPEN.pop(token, None)
        close(ws)


def close(ws):
    """Ends the WebSocket with a close frame (status 1000) and waits for the peer's."""
    try:
        with ws.lock:
            ws.sock.sendall(bytes([0x88, 2, 0x03, 0xE8]))
        ws.sock.settimeout(2)
        while ws.receive() is not None:
            pass
    except OSError:
        pass
    ws.closed = True


def scanned(request):
    code = (request.json() or {}).get("code")
    who = qr.member_of_code(code)
    if who is None:
        return 404, {"error": "no such code issued"}
    notify = {"timeStamp": datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")}
    resolved = {"requestType": "NotifyScanned", "requestId": str(uuid.uuid4()), "request": json.dumps(notify)}
    with LOCK:
        targets = [ws for member, ws in OPEN.values() if member == who]
    for ws in targets:
        send(ws, {"type": 1, "target": "Receive", "arguments": [json.dumps(resolved)]})
    return 200, {"sent": len(targets)}


def stub_state(request):
    with LOCK:
        return 200, {"connections": [member for member, _ in OPEN.values()]}


ROUTES = [
    ("POST", r"/hub/client/negotiate", negotiate),
    ("POST", r"/_stub/hub/scanned", scanned),
    ("GET", r"/_stub/hub", stub_state),
]
WS_ROUTES = [
    (r"/hub/client", connection),
]
