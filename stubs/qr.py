"""Stand-in for the app's backend API, its QR code and message hub part.

POST /medlem/qrcodes/v1/generate          a fresh member QR code and its expiry, per request
POST /medlem/messagehub/v1/negotiate      where the message hub is and an access token for it
GET  /_stub/qr                            the codes issued so far and whether the API is down
POST /_stub/qr {"down": true|false}       takes the QR API down (503) or brings it back
Both API calls need the access token of a live session of the sign-in provider (signin.py).
"""
import secrets, threading
from datetime import datetime, timedelta, timezone

import signin

LOCK = threading.Lock()
STATE = {"down": False}
ISSUED = []          # {"code", "expiration", "member"} in issue order
HUB_TOKENS = {}      # hub access token -> member
CODE_LIFETIME = timedelta(minutes=5)


def member(request):
    """The member whose live session the bearer token belongs to, or None."""
    session = signin.session_for(request.headers.get("Authorization"))
    return session["sub"] if session else None


def member_of_code(code):
    with LOCK:
        return next((i["member"] for i in ISSUED if i["code"] == code), None)


def generate(request):
    if STATE["down"]:
        return 503, {"error": "QR code service unavailable"}
    who = member(request)
    if who is None:
        return 401, {"error": "unauthorized"}
    if (request.json() or {}).get("operation") != "id":
        return 400, {"error": "unknown operation"}
    expiration = datetime.now(timezone.utc) + CODE_LIFETIME
    issued = {"code": secrets.token_hex(12).upper(),
              "expiration": expiration.strftime("%Y-%m-%dT%H:%M:%SZ"), "member": who}
    with LOCK:
        ISSUED.append(issued)
    return 200, {"code": issued["code"], "expiration": issued["expiration"]}


def negotiate(request):
    who = member(request)
    if who is None:
        return 401, {"error": "unauthorized"}
    token = secrets.token_urlsafe(24)
    with LOCK:
        HUB_TOKENS[token] = who
    return 200, {"url": "http://%s/hub/client" % request.headers.get("Host"), "accessToken": token}


def stub_state(request):
    if request.method == "POST":
        STATE["down"] = bool((request.json() or {}).get("down"))
    with LOCK:
        return 200, {"down": STATE["down"], "issued": [i["code"] for i in ISSUED]}


ROUTES = [
    ("POST", r"/medlem/qrcodes/v1/generate", generate),
    ("POST", r"/medlem/messagehub/v1/negotiate", negotiate),
    ("*", r"/_stub/qr", stub_state),
]
