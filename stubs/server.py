#!/usr/bin/env python3
"""Stand-in for three servers that can't be had here: Open Food Facts' product API, the OpenAI
responses API and the release server. It answers HTTPS on this machine's loopback, port 443, for
the host names that stubs/hosts points here. The estimate is a plain stand-in, not a model.

Usage: python3 stubs/server.py FOLDER   (FOLDER as made by stubs/build.sh, e.g. target/stand-in)
"""
import base64, json, os, re, ssl, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FOLDER = sys.argv[1]
PRODUCTS = json.load(open(os.path.join(os.path.dirname(__file__), "products.json")))
ESTIMATE = '["Plate of food",1,520,24,58,19,"one plate of about 400 g"]'


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path = self.path.split("?")[0]
        code = re.fullmatch(r"/api/v2/product/([0-9]+)\.json", path)
        if code:
            product = PRODUCTS.get(code.group(1))
            return self.send(200, {"code": code.group(1), "status": 1, "product": product} if product
                             else {"code": code.group(1), "status": 0, "status_verbose": "product not found"})
        name = os.path.basename(path)
        file = os.path.join(FOLDER, "releases", name)
        if name and os.path.isfile(file):
            return self.send(200, open(file, "rb").read(), "application/octet-stream")
        self.send(404, {"error": "not found"})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if self.path != "/v1/responses":
            return self.send(404, {"error": "not found"})
        if not re.fullmatch(r"Bearer \S+", self.headers.get("Authorization", "")):
            return self.send(401, {"error": {"message": "You didn't provide an API key.", "type": "invalid_request_error"}})
        image = b""
        for message in body.get("input", []):
            for part in message.get("content", []):
                if part.get("type") == "input_image" and part.get("image_url", "").startswith("data:image/jpeg;base64,"):
                    image = base64.b64decode(part["image_url"].split(",", 1)[1] + "==", validate=False)
        text = ESTIMATE if image.startswith(b"\xff\xd8\xff") else "[]"
        self.send(200, {"object": "response", "status": "completed", "model": body.get("model"), "output": [
            {"type": "reasoning", "summary": []},
            {"type": "message", "role": "assistant", "content": [{"type": "output_text", "text": text}]}]})


server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
tls.load_cert_chain(os.path.join(FOLDER, "server.pem"))
server.socket = tls.wrap_socket(server.socket, server_side=True)
server.serve_forever()
