"""Stand-in for the app's backend API around sign-in: the integrity challenge, log-out (a 302 to the
sign-in provider's log-out page, with its cookies), force log-out, and the connect server's user
info (the session check, with a connect.sid cookie). Sessions and tokens are the ones stubs/signin.py
holds. /_stub/api/challenges: the challenges handed out. POST /_stub/api {"down": true|false} takes the
user info down (503) or brings it back.
"""
import base64, secrets, threading

import signin

LOCK = threading.Lock()
CHALLENGES = []
STATE = {"down": False}


def challenge(req):
    value = base64.b64encode(secrets.token_bytes(32)).decode()
    with LOCK:
        CHALLENGES.append({"challenge": value, "userAgent": req.headers.get("User-Agent", "")})
    return 200, {"challenge": value}, {"Cache-Control": "no-store"}


def logout(req):
    """Body {clientId, postLogoutRedirectUri, sessionId}, with the session's access token."""
    session = signin.session_for(req.headers.get("Authorization"))
    if not session:
        return 401, {"error": "invalid_token"}
    body = req.json() or {}
    sid = signin.claims_of(req.headers["Authorization"].split()[-1])["sid"]
    if body.get("sessionId") != sid or body.get("clientId") != session["client_id"] \
            or "://" not in (body.get("postLogoutRedirectUri") or ""):
        return 400, {"error": "invalid_request"}
    logout_id = signin.start_logout(sid, body["postLogoutRedirectUri"])
    return 302, "", {"Location": "/connect/endsession?logoutId=" + logout_id,
                     "Set-Cookie": ["idsrv.logout=%s; Path=/; HttpOnly" % logout_id,
                                    "idsrv.session=%s; Path=/; HttpOnly" % sid]}


def force_logout(req):
    """Body {sessionId, subjectId}: ends that session at once."""
    body = req.json() or {}
    session = signin.SESSIONS.get(body.get("sessionId"))
    if not session or session["sub"] != body.get("subjectId"):
        return 404, {"error": "unknown session"}
    signin.end_session(body["sessionId"])
    return 200, {}


def userinfo(req):
    if STATE["down"]:
        return 503, {"error": "user info unavailable"}
    session = signin.session_for(req.headers.get("Authorization"))
    if not session:
        return 401, {"error": "invalid_token"}
    user = signin.USERS.get(session["sub"], {})
    return 200, {"sub": session["sub"], "http://id.trumf.no/claims/webauthn-credential": user.get("credentials", [])}, \
        {"Set-Cookie": "connect.sid=s%3A" + secrets.token_urlsafe(16) + "; Path=/; HttpOnly"}


def challenges(req):
    return 200, CHALLENGES


def stub_state(req):
    STATE["down"] = bool((req.json() or {}).get("down"))
    return 200, dict(STATE)


ROUTES = [
    ("GET", r"/integrity/challenge", challenge),
    ("POST", r"/trumfid/logout", logout),
    ("POST", r"/trumfid/logout/force", force_logout),
    ("POST", r"/connect/userinfo", userinfo),
    ("GET", r"/_stub/api/challenges", challenges),
    ("POST", r"/_stub/api", stub_state),
]
