#!/usr/bin/env python3
# A plain stand-in for a chat-completions model server, for runs by hand: it is no model.
# It answers POST /v1/chat/completions with the last user message's text, then
# " [image: <MIME type>, <n> bytes]" for each image part sent with it.
import base64
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


def reply_to(messages):
    users = [m for m in messages if m.get("role") == "user"]
    content = users[-1].get("content", "") if users else ""
    if isinstance(content, str):
        return content
    text = ""
    for part in content:
        if part.get("type") == "text":
            text += part.get("text", "")
        elif part.get("type") == "image_url":
            head, _, data = part["image_url"]["url"].partition(",")
            mime = head[len("data:"):].split(";")[0]
            text += " [image: %s, %d bytes]" % (mime, len(base64.b64decode(data)))
    return text


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/v1/chat/completions":
            self.send_error(404)
            return
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        body = json.dumps({
            "object": "chat.completion",
            "model": request.get("model"),
            "choices": [{"index": 0, "finish_reason": "stop",
                         "message": {"role": "assistant", "content": reply_to(request.get("messages", []))}}],
        }).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    print("chat stand-in on http://127.0.0.1:%d/v1" % port, flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
