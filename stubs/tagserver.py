"""Stand-in for the SAS collector SDK's tag server (SASCollector.properties: tag.server=.../t).

POST   /t/e/<tenant>                        a batch of events; the session is named in the _SI_M_SID
                                            cookie (id.timeout.max, minutes): a new one when an event
                                            asks for it or none is known, else the cookie's; each is
                                            filed with the request's Date header
PUT    /t/tokens/<tenant>/<device>          the device's push token
POST   /t/device/<tenant>/<device>          an identity attached to the device
DELETE /t/device/<tenant>/<device>          detaches the device's identity (?crossChannel=true|false)
GET    /t/geofences/<tenant>/<app>          the held regions nearest ?latitude&longitude and a bounding
                                            region around them; 404 when the app has none
GET    /t/config/<tenant>                   the tenant's held settings; 404 when none are held
GET    /t/creatives/<w>x<h>.png             a solid PNG of that size (?color=rrggbb)
GET    /_stub/tagserver                     all it received and holds
POST   /_stub/tagserver {"reset": true, "answer": 422|503|null, "config": {tenant: {...}},
                         "geofences": {"<tenant>/<app>": [{"id", "latitude", "longitude", "radius"}]}}
                                            resets, makes every /t/ call answer that status (null: normal
                                            answers again), or sets what it holds
"""
import json, math, re, struct, threading, uuid, zlib

LOCK = threading.Lock()
SESSION_TIMEOUT, SESSION_MAX = 30, 720   # minutes, sent in the session cookie
NEAREST = 20                             # regions per geofence answer


def fresh():
    return {"answer": None, "events": [], "sessions": {}, "tokens": {}, "devices": {}, "detached": [],
            "geofence_queries": [], "config": {}, "geofences": {}, "images": []}


STATE = fresh()


def refused(handler):
    def wrapped(request):
        with LOCK:
            status = STATE["answer"]
        if status:
            return status, {"error": "told to answer %d" % status}
        return handler(request)
    return wrapped


def cookie_session(request):
    match = re.search(r"_SI_M_SID=([0-9a-f]+)\.", request.headers.get("Cookie") or "")
    return match.group(1) if match else None


def events(request):
    tenant = request.match.group(1)
    batch = request.json()
    if not isinstance(batch, list):
        return 400, {"error": "expected a list of events"}
    cookie = cookie_session(request)
    with LOCK:
        current = cookie if cookie in STATE["sessions"] else None
        for event in batch:
            if event.get("newSession") or (not event.get("sessionId") and current is None):
                current = uuid.uuid4().hex
                STATE["sessions"][current] = {"tenant": tenant, "device": event.get("deviceId")}
                filed = current
            else:
                filed = event.get("sessionId") or current
            STATE["events"].append({"tenant": tenant, "session": filed, "cookie": cookie, "date": request.headers.get("Date"),
                                    "event": event})
    headers = {}
    if current != cookie:
        headers["Set-Cookie"] = "_SI_M_SID=%s.%d.%d; Path=/" % (current, SESSION_TIMEOUT, SESSION_MAX)
    return 200, {"received": len(batch), "session": current}, headers


def token(request):
    tenant, device = request.match.groups()
    body = request.json() or {}
    if not body.get("token") or body.get("deviceId") != device:
        return 400, {"error": "token and matching deviceId required"}
    with LOCK:
        STATE["tokens"]["%s/%s" % (tenant, device)] = body
    return 200, {"registered": True}


def device(request):
    tenant, device_id = request.match.groups()
    key = "%s/%s" % (tenant, device_id)
    if request.method == "POST":
        body = request.json() or {}
        if not body.get("type") or not body.get("value"):
            return 400, {"error": "type and value required"}
        with LOCK:
            STATE["devices"][key] = body
        return 200, {"attached": True}
    with LOCK:
        identity = STATE["devices"].pop(key, None)
        STATE["detached"].append({"device": key, "identity": identity,
                                  "crossChannel": request.query.get("crossChannel") == "true"})
    return 200, {"detached": identity is not None}


def distance(lat1, lon1, lat2, lon2):
    """Meters between two points (haversine)."""
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def geofences(request):
    tenant, app = request.match.groups()
    try:
        lat, lon = float(request.query["latitude"]), float(request.query["longitude"])
    except (KeyError, ValueError):
        return 400, {"error": "latitude and longitude required"}
    with LOCK:
        STATE["geofence_queries"].append({"tenant": tenant, "app": app, "latitude": lat, "longitude": lon})
        held = list(STATE["geofences"].get("%s/%s" % (tenant, app), []))
    if not held:
        return 404, {"error": "no geofences for %s/%s" % (tenant, app)}
    nearest = sorted(held, key=lambda r: distance(lat, lon, r["latitude"], r["longitude"]))[:NEAREST]
    reach = max(distance(lat, lon, r["latitude"], r["longitude"]) + r["radius"] for r in nearest)
    return 200, {"regions": nearest,
                 "boundingRegion": {"id": "bounds", "latitude": lat, "longitude": lon, "radius": reach}}


def config(request):
    tenant = request.match.group(1)
    with LOCK:
        held = STATE["config"].get(tenant)
    return (200, held) if held is not None else (404, {"error": "no settings for tenant %s" % tenant})


def png(width, height, rgb):
    raw = b"".join(b"\x00" + rgb * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def creative(request):
    width, height = int(request.match.group(1)), int(request.match.group(2))
    color = request.query.get("color", "808080")
    if not (0 < width <= 2000 and 0 < height <= 2000) or not re.fullmatch(r"[0-9a-fA-F]{6}", color):
        return 400, {"error": "bad size or color"}
    with LOCK:
        STATE["images"].append(request.path)
    return 200, png(width, height, bytes.fromhex(color)), {"Content-Type": "image/png"}


def stub_state(request):
    global STATE
    if request.method == "POST":
        body = request.json() or {}
        with LOCK:
            if body.get("reset"):
                STATE = fresh()
            if "answer" in body:
                STATE["answer"] = body["answer"]
            STATE["config"].update(body.get("config") or {})
            STATE["geofences"].update(body.get("geofences") or {})
    with LOCK:
        return 200, json.loads(json.dumps(STATE))


ROUTES = [
    ("POST", r"/t/e/([^/]+)", refused(events)),
    ("PUT", r"/t/tokens/([^/]+)/([^/]+)", refused(token)),
    ("POST", r"/t/device/([^/]+)/([^/]+)", refused(device)),
    ("DELETE", r"/t/device/([^/]+)/([^/]+)", refused(device)),
    ("GET", r"/t/geofences/([^/]+)/([^/]+)", refused(geofences)),
    ("GET", r"/t/config/([^/]+)", refused(config)),
    ("GET", r"/t/creatives/(\d+)x(\d+)\.png", refused(creative)),
    ("*", r"/_stub/tagserver", stub_state),
]
