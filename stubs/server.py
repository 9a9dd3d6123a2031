"""Stand-in for the app's servers: Xtream panel, M3U host, pairing (/pair) and games (/games)."""
import datetime, json, os, random, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, "data.json"), encoding="utf-8"))
PAIRINGS = {}
# MPEG-TS null packet
PACKET = bytes([0x47, 0x1F, 0xFF, 0x10]) + bytes([0xFF] * 184)


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, kind="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def account(self, user, password):
        account = DATA["accounts"].get(user)
        return account if account and account["password"] == password else None

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = url.path.strip("/").split("/")
        if url.path == "/player_api.php":
            account = self.account(query.get("username"), query.get("password"))
            action = query.get("action")
            if not action:
                return self.send(200, {"user_info": {"auth": 1 if account else 0}})
            if not account:
                return self.send(401, [])
            if action == "get_live_streams":
                return self.send(200, account["channels"])
            if action == "get_live_categories":
                used = {c["category_id"] for c in account["channels"]}
                return self.send(200, [{"category_id": k, "category_name": v} for k, v in DATA["categories"].items() if k in used])
        elif len(parts) == 4 and parts[0] == "live":
            account = self.account(parts[1], parts[2])
            if account and any(str(c["stream_id"]) + ".ts" == parts[3] for c in account["channels"]):
                return self.send(200, PACKET * 10, "video/mp2t")
        elif url.path.endswith(".m3u") and os.path.isfile(os.path.join(HERE, parts[-1])):
            return self.send(200, open(os.path.join(HERE, parts[-1]), "rb").read(), "audio/x-mpegurl")
        elif len(parts) == 2 and parts[0] == "pair" and parts[1] in PAIRINGS:
            return self.send(200, PAIRINGS[parts[1]])
        elif url.path == "/games" and "date" in query:
            weekday = datetime.date.fromisoformat(query["date"]).weekday()
            return self.send(200, [{k: g[k] for k in ("title", "time", "channel")} for g in DATA["games"] if weekday in g["weekdays"]])
        self.send(404, {})

    def do_POST(self):
        if self.path != "/pair":
            return self.send(404, {})
        account = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        code = "".join(random.choice("0123456789") for _ in range(10))
        PAIRINGS[code] = account
        self.send(200, {"code": code})


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler).serve_forever()
