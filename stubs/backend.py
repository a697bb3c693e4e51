#!/usr/bin/env python3
"""Stand-in for the chat backend that the app talks to (this machine has no real one).

Python 3 standard library only. It listens on 127.0.0.1 at the port given on the command line
(default 8080); the app reaches it as http://127.0.0.1:PORT. Sign-in codes are printed on this
console in place of an email, and sessions and codes live in memory only. No model is rebuilt: a
chat reply repeats the last user message and counts the turns it was sent, streamed as NDJSON.
"""
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

codes = {}
sessions = {}


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body=None, content_type="application/json"):
        self.send_response(status)
        if body is not None:
            data = json.dumps(body).encode()
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if body is not None:
            self.wfile.write(data)

    def body(self):
        try:
            value = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            value = None
        return value if isinstance(value, dict) else {}

    def account(self):
        header = self.headers.get("Authorization") or ""
        email = sessions.get(header[len("Bearer "):]) if header.startswith("Bearer ") else None
        if email is None:
            self.send(401, {"error": "Unknown or expired session."})
        return email

    def do_GET(self):
        if self.path != "/api/me":
            return self.send(404, {"error": "Not found."})
        email = self.account()
        if email is not None:
            self.send(200, {"email": email})

    def do_POST(self):
        if self.path == "/api/auth/request":
            email = str(self.body().get("email") or "").strip()
            if not email:
                return self.send(400, {"error": "An email address is required."})
            codes[email] = "%06d" % secrets.randbelow(1000000)
            print(f"Sign-in code for {email}: {codes[email]}", flush=True)
            return self.send(202, {"message": f"A sign-in code was sent to {email}."})
        if self.path == "/api/auth/verify":
            body = self.body()
            email = str(body.get("email") or "").strip()
            if not email or codes.get(email) != str(body.get("code") or "").strip():
                return self.send(401, {"error": "That code is not valid."})
            del codes[email]
            token = secrets.token_urlsafe(24)
            sessions[token] = email
            return self.send(200, {"token": token, "email": email})
        if self.path == "/api/auth/logout":
            if self.account() is not None:
                del sessions[self.headers["Authorization"][len("Bearer "):]]
                self.send(204)
            return
        if self.path != "/api/chat":
            return self.send(404, {"error": "Not found."})
        if self.account() is None:
            return
        messages = self.body().get("messages")
        if not isinstance(messages, list) or not messages or not isinstance(messages[-1], dict) \
                or messages[-1].get("role") != "user":
            return self.send(400, {"error": "The last message must be a user turn."})
        reply = f"You said: {messages[-1].get('content', '')} ({len(messages)} turns received)"
        self.send_response(200)
        self.send_header("Content-Type", "application/x-ndjson")
        self.end_headers()
        for index, word in enumerate(reply.split(" ")):
            self.wfile.write((json.dumps({"delta": (" " if index else "") + word}) + "\n").encode())
            self.wfile.flush()
        self.wfile.write(b'{"done": true}\n')


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print(f"Backend stand-in on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
