"""Stand-in for the sign-in provider (OAuth 2.0 / OpenID Connect, the Trumf ID server).

Authorize (code flow with PKCE, answered at once with a redirect back to the app: no login page;
the member is the login_hint when one is sent),
token (authorization_code and refresh_token grants), end session (confirm page, then the redirect
back to the app with "complete"; the page's cancel link goes back with "cancel"). Tokens are JWTs
signed HS256 with a key of its own; sessions live in memory.
/_stub/signin/next: what the next sign-in meets, e.g. {"error": "registration_required"} for a
member who must register first. /_stub/signin/sessions: the sessions it holds.
"""
import base64, hashlib, hmac, json, secrets, threading, time
from urllib.parse import quote, urlencode

KEY = secrets.token_bytes(32)
LOCK = threading.Lock()
USERS = {"member-1001": {"credentials": ["webauthn-cred-1"]}}
CODES, SESSIONS, REFRESH, LOGOUTS, NEXT = {}, {}, {}, {}, {}
ACCESS_SECONDS = 300


def b64(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def jwt(claims):
    head = b64(json.dumps({"alg": "HS256", "typ": "JWT"}).encode()) + "." + b64(json.dumps(claims).encode())
    return head + "." + b64(hmac.new(KEY, head.encode(), hashlib.sha256).digest())


def claims_of(token):
    """The claims of a token this provider signed, or None."""
    try:
        head, body, sig = token.split(".")
        if not hmac.compare_digest(sig, b64(hmac.new(KEY, (head + "." + body).encode(), hashlib.sha256).digest())):
            return None
        return json.loads(base64.urlsafe_b64decode(body + "=" * (-len(body) % 4)))
    except ValueError:
        return None


def session_for(authorization):
    """The live session a 'Bearer <access token>' header belongs to, or None."""
    claims = claims_of((authorization or "").removeprefix("Bearer ").strip())
    if not claims or claims.get("exp", 0) < time.time():
        return None
    session = SESSIONS.get(claims.get("sid"))
    return session if session and session["sub"] == claims["sub"] else None


def end_session(sid):
    with LOCK:
        session = SESSIONS.pop(sid, None)
        for token in [t for t, s in REFRESH.items() if s == sid]:
            del REFRESH[token]
    return session


def issuer(req):
    return "http://" + req.headers.get("Host", "127.0.0.1")


def redirect(uri, **params):
    return 302, "", {"Location": uri + ("&" if "?" in uri else "?") + urlencode(params)}


def authorize(req):
    q = req.query
    missing = [k for k in ("client_id", "redirect_uri", "response_type", "state", "code_challenge") if not q.get(k)]
    if missing or q["response_type"] != "code" or q.get("code_challenge_method") != "S256":
        return 400, {"error": "invalid_request", "missing": missing}
    acr = (q.get("acr_values") or "").split()
    with LOCK:
        meets = dict(NEXT)
        NEXT.clear()
    if meets.get("error"):
        error = ("company_" if "company" in acr else "") + meets["error"]
        signup = issuer(req) + "/trumfid/registration?" + urlencode({"clientId": q["client_id"], "returnUrl": q["redirect_uri"]})
        return redirect(q["redirect_uri"], error=error, error_description=quote(signup, safe=""), state=q["state"])
    code = secrets.token_urlsafe(16)
    with LOCK:
        CODES[code] = dict(q, sub=meets.get("sub") or q.get("login_hint") or "member-1001", acr=acr, used=False)
    return redirect(q["redirect_uri"], code=code, state=q["state"])


def tokens(req, sid, session, nonce=None):
    now = int(time.time())
    access = jwt({"iss": issuer(req), "sub": session["sub"], "aud": "trumf-api", "client_id": session["client_id"],
                  "sid": sid, "acr": " ".join(session["acr"]), "iat": now, "exp": now + ACCESS_SECONDS,
                  "jti": secrets.token_hex(8)})
    refresh = secrets.token_urlsafe(24)
    with LOCK:
        REFRESH[refresh] = sid
    answer = {"access_token": access, "token_type": "Bearer", "expires_in": ACCESS_SECONDS, "refresh_token": refresh,
              "scope": session["scope"]}
    if nonce is not None:
        answer["id_token"] = jwt({"iss": issuer(req), "sub": session["sub"], "aud": session["client_id"], "sid": sid,
                                  "nonce": nonce, "iat": now, "exp": now + ACCESS_SECONDS})
    return 200, answer, {"Cache-Control": "no-store"}


def token(req):
    f = req.form()
    if f.get("grant_type") == "authorization_code":
        with LOCK:
            grant = CODES.get(f.get("code", ""))
            fresh = grant is not None and not grant["used"]
            if fresh:
                grant["used"] = True
        verifier = b64(hashlib.sha256(f.get("code_verifier", "").encode()).digest())
        if not fresh or f.get("client_id") != grant["client_id"] or f.get("redirect_uri") != grant["redirect_uri"] \
                or verifier != grant["code_challenge"]:
            return 400, {"error": "invalid_grant"}
        sid = secrets.token_hex(8)
        session = {"sub": grant["sub"], "client_id": grant["client_id"], "acr": grant["acr"],
                   "scope": grant.get("scope", "openid")}
        with LOCK:
            SESSIONS[sid] = session
        return tokens(req, sid, session, grant.get("nonce", ""))
    if f.get("grant_type") == "refresh_token":
        with LOCK:
            sid = REFRESH.pop(f.get("refresh_token", ""), None)
        session = SESSIONS.get(sid)
        if not session or f.get("client_id") != session["client_id"]:
            return 400, {"error": "invalid_grant"}
        return tokens(req, sid, session)
    return 400, {"error": "unsupported_grant_type"}


def start_logout(sid, redirect_uri):
    """A pending log-out of session sid; the id for its page and cookie."""
    logout_id = secrets.token_urlsafe(12)
    with LOCK:
        LOGOUTS[logout_id] = {"sid": sid, "redirect": redirect_uri}
    return logout_id


def pending_logout(req):
    logout_id = req.query.get("logoutId", "")
    cookies = dict(c.strip().split("=", 1) for c in req.headers.get("Cookie", "").split(";") if "=" in c)
    if cookies.get("idsrv.logout") != logout_id:
        return None
    return LOGOUTS.get(logout_id)


def end_session_page(req):
    pending = pending_logout(req)
    if not pending:
        return 400, "<html><body>Ukjent utlogging</body></html>"
    cancel = pending["redirect"] + "?" + urlencode({"state": "cancel"})
    return 200, ('<html><body><h1>Logg ut?</h1><a href="/connect/endsession/callback?logoutId=%s">Logg ut</a> '
                 '<a href="%s">Avbryt</a></body></html>' % (req.query["logoutId"], cancel))


def end_session_callback(req):
    pending = pending_logout(req)
    if not pending:
        return 400, "<html><body>Ukjent utlogging</body></html>"
    end_session(pending["sid"])
    with LOCK:
        LOGOUTS.pop(req.query["logoutId"], None)
    return redirect(pending["redirect"], state="complete")


def discovery(req):
    base = issuer(req)
    return 200, {"issuer": base, "authorization_endpoint": base + "/connect/authorize",
                 "token_endpoint": base + "/connect/token", "end_session_endpoint": base + "/connect/endsession",
                 "userinfo_endpoint": base + "/connect/userinfo", "response_types_supported": ["code"],
                 "code_challenge_methods_supported": ["S256"]}


def set_next(req):
    with LOCK:
        NEXT.clear()
        NEXT.update(req.json() or {})
    return 200, dict(NEXT)


def sessions(req):
    return 200, {sid: {"sub": s["sub"], "acr": s["acr"]} for sid, s in SESSIONS.items()}


ROUTES = [
    ("GET", r"/\.well-known/openid-configuration", discovery),
    ("GET", r"/connect/authorize", authorize),
    ("POST", r"/connect/token", token),
    ("GET", r"/connect/endsession", end_session_page),
    ("GET", r"/connect/endsession/callback", end_session_callback),
    ("POST", r"/_stub/signin/next", set_next),
    ("GET", r"/_stub/signin/sessions", sessions),
]
