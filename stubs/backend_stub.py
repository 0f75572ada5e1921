#!/usr/bin/env python3
"""STAND-IN for the Vitrine Local backend (not the real server): a small HTTPS server on localhost
that answers just the calls the Atlas Player makes, from the data in stubs/data/.

  python3 stubs/backend_stub.py [--port 8443] [--state stubs/state]

It makes its own self-signed certificate (openssl) and a PKCS12 truststore for the JVM (keytool,
password "changeit") in the state folder. Stand-in-only call for the operator:
  POST /stub/commands {"device_id": "...", "type": "identify", "params": {}}  queues a remote command.
Every call and what it stored is printed.
"""
import argparse, hashlib, json, os, re, secrets, ssl, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, "data")


def load(name):
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return json.load(f)


def sha256(path):
    with open(path, "rb") as f:
        return hashlib.sha256(f.read()).hexdigest()


def make_certificate(state):
    os.makedirs(state, exist_ok=True)
    key, cert, trust = (os.path.join(state, n) for n in ("key.pem", "cert.pem", "truststore.p12"))
    if not os.path.exists(trust):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                        "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1",
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "backend-stub", "-file", cert,
                        "-keystore", trust, "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
    return key, cert, trust


class Backend:
    """What the stand-in keeps: devices, bindings, heartbeats, queued commands, results and events."""

    def __init__(self, base_url):
        self.base_url = base_url
        self.lock = threading.Lock()
        self.devices = {}        # device_id -> {token, group, label}
        self.commands = {}       # device_id -> [command]
        self.results = []
        self.events = {}         # kind -> [event]
        self.keys = set()
        self.heartbeats = {}
        self.next_command = 1

    def device_for(self, token):
        return next((d for d, v in self.devices.items() if token and v["token"] == token), None)

    def manifest(self):
        m = load("manifest.json")
        for c in m["campaigns"]:
            media = c.pop("media", None)
            if media:
                c["file_url"] = f"{self.base_url}/media/{media}"
                c["file_hash"] = "sha256:" + sha256(os.path.join(DATA, "media", media))
        return m


class Handler(BaseHTTPRequestHandler):
    backend: Backend = None

    def log_message(self, fmt, *args):
        pass

    def say(self, text):
        print(f"[stub] {self.command} {self.path} -> {text}", flush=True)

    def send(self, code, body=None, raw=None, kind="application/json"):
        data = raw if raw is not None else json.dumps(body if body is not None else {}).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            return {}

    def token(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:] if auth.startswith("Bearer ") else None

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        b = self.backend
        path = self.path.split("?")[0]
        body = self.body() if method == "POST" else {}
        with b.lock:
            if method == "POST" and path == "/devices/register":
                return self.register(body)
            m = re.fullmatch(r"/devices/([^/]+)/(bind|manifest|heartbeat|commands|command-result)", path)
            if m:
                device, call = m.groups()
                if device not in b.devices or b.devices[device]["token"] != self.token():
                    self.say("401 token inválido")
                    return self.send(401, {"error": "unauthorized"})
                return getattr(self, call.replace("-", "_"))(device, body)
            if method == "POST" and path in ("/events/playback", "/events/incidents", "/events/telemetry"):
                return self.store_events(path.rsplit("/", 1)[1], body)
            if method == "GET" and path == "/apk/version":
                apk = load("config.json")["apk"]
                self.say(f"versão {apk['version']}")
                return self.send(200, {"version": apk["version"], "sha256": sha256(os.path.join(DATA, apk["file"]))})
            if method == "GET" and path == "/apk/latest":
                with open(os.path.join(DATA, load("config.json")["apk"]["file"]), "rb") as f:
                    data = f.read()
                self.say(f"{len(data)} bytes")
                return self.send(200, raw=data, kind="application/vnd.android.package-archive")
            m = re.fullmatch(r"/media/([\w.-]+)", path)
            if method == "GET" and m and os.path.isfile(os.path.join(DATA, "media", m.group(1))):
                with open(os.path.join(DATA, "media", m.group(1)), "rb") as f:
                    data = f.read()
                self.say(f"{len(data)} bytes")
                return self.send(200, raw=data, kind="image/png")
            m = re.fullmatch(r"/rodape/([^/]+)", path)
            if method == "GET" and m:
                rodape = load("rodape.json").get(m.group(1))
                self.say("200" if rodape else "404 grupo sem rodapé")
                return self.send(200, rodape) if rodape else self.send(404, {"error": "grupo"})
            if method == "POST" and path == "/stub/commands":
                return self.queue_command(body)
        self.say("404")
        self.send(404, {"error": "not found"})

    def register(self, body):
        b = self.backend
        if body.get("provisioning_secret") != load("config.json")["provisioning_secret"]:
            self.say("403 segredo de provisionamento errado")
            return self.send(403, {"error": "provisioning_secret"})
        device = body.get("requested_device_id") or "atlas-" + secrets.token_hex(4)
        known = b.devices.get(device)
        token = known["token"] if known else secrets.token_urlsafe(24)
        b.devices[device] = {"token": token, "group": body.get("device_group"), "label": body.get("label")}
        self.say(f"registrado {device} grupo={body.get('device_group')} label={body.get('label')}")
        self.send(200, {"device_id": device, "device_token": token})

    def bind(self, device, body):
        driver = next((d for d in load("drivers.json") if d["code"] == body.get("code")), None)
        if driver is None:
            self.say(f"404 código {body.get('code')} desconhecido")
            return self.send(404, {"error": "code"})
        if not driver["active"]:
            self.say(f"403 condutor {driver['nome']} inativo")
            return self.send(403, {"error": "inactive"})
        self.backend.devices[device]["bound"] = driver["protocolo"]
        self.say(f"{device} vinculado a {driver['protocolo']} ({driver['nome']})")
        self.send(200, {"protocolo": driver["protocolo"], "nome": driver["nome"]})

    def manifest(self, device, body):
        m = self.backend.manifest()
        self.say(f"manifesto v{m['version']} com {len(m['campaigns'])} campanhas")
        self.send(200, m)

    def heartbeat(self, device, body):
        self.backend.heartbeats[device] = body
        answer = {"manifest_version": load("manifest.json")["version"],
                  "latest_app_version": load("config.json")["apk"]["version"]}
        self.say(f"guardado state={body.get('state')} playlist_version={body.get('playlist_version')} "
                 f"pending={body.get('pending_events')} -> {answer}")
        self.send(200, answer)

    def commands(self, device, body):
        out = self.backend.commands.pop(device, [])
        self.say(f"{len(out)} comando(s) {[c['type'] for c in out]}")
        self.send(200, {"commands": out})

    def command_result(self, device, body):
        self.backend.results.append(dict(body, device_id=device))
        self.say(f"resultado {body.get('command_id')}: {body.get('status')} {body.get('result') or ''}")
        self.send(200, {"ok": True})

    def store_events(self, kind, body):
        b = self.backend
        device = body.get("device_id")
        if device not in b.devices or b.device_for(self.token()) != device:
            self.say("401 token inválido")
            return self.send(401, {"error": "unauthorized"})
        key = body.get("idempotency_key")
        events = body.get("events") or []
        if key in b.keys:
            self.say(f"{key} repetido: nada gravado")
            return self.send(200, {"stored": 0, "duplicate": True})
        b.keys.add(key)
        b.events.setdefault(kind, []).extend(events)
        self.say(f"{len(events)} evento(s) gravado(s) ({key}); total {kind}={len(b.events[kind])}")
        self.send(200, {"stored": len(events)})

    def queue_command(self, body):
        b = self.backend
        targets = list(b.devices) if body.get("device_id") in (None, "*") else [body["device_id"]]
        for device in targets:
            cmd = {"command_id": f"cmd-{b.next_command}", "type": body.get("type"), "params": body.get("params") or {}}
            b.next_command += 1
            b.commands.setdefault(device, []).append(cmd)
        self.say(f"comando {body.get('type')} na fila de {targets}")
        self.send(200, {"queued": targets})


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=int(os.environ.get("STUB_PORT", "8443")))
    p.add_argument("--state", default=os.path.join(HERE, "state"))
    a = p.parse_args()
    key, cert, trust = make_certificate(a.state)
    Handler.backend = Backend(f"https://localhost:{a.port}")
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print(f"[stub] backend stand-in em https://localhost:{a.port} (truststore {trust})", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
