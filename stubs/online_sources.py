#!/usr/bin/env python3
"""Local stand-in for the online book sources and AI providers.

For development and tests only: this is NOT any real service. It answers the
requests MetadataEnhanceServiceImpl and AiProxyController make, from the small
catalogue in catalogue.json, with the JSON fields those classes read.
Python 3 standard library only; listens on 127.0.0.1 only.

    python3 stubs/online_sources.py [port]        (default port 8089)

Routes are matched on the path's end, so any prefix works as the "base":
  .../search.json?title=&limit=            Open Library search (code calls <api>/search.json)
  .../books?bibkeys=ISBN:x&jscmd=data      Open Library books API
  .../b/id/<cover>-<S|M|L>.jpg             cover images (blank placeholder JPEG)
  .../volumes?q=...&maxResults=            Google Books (q: isbn:X | intitle:words | words)
  .../isbn/<isbn>                          Douban book by ISBN
  .../search?q=&count=                     Douban search
  POST .../v1/chat/completions             chat-completions stand-in (Bearer token required)
"""
import json
import os
import re
import struct
import sys
import time
import hashlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json"), encoding="utf-8") as f:
    CATALOGUE = json.load(f)


def placeholder_jpeg(size=8, gray=128):
    """Baseline grayscale JPEG of size x size (<= 8) flat gray: one block, DC only."""
    def seg(marker, payload):
        return struct.pack(">BBH", 0xFF, marker, len(payload) + 2) + payload
    dqt = seg(0xDB, b"\x00" + b"\x01" * 64)
    sof = seg(0xC0, struct.pack(">BHHB", 8, size, size, 1) + b"\x01\x11\x00")
    one_code = lambda cls_id, sym: seg(0xC4, bytes([cls_id, 1] + [0] * 15 + [sym]))
    dht = one_code(0x00, 0) + one_code(0x10, 0)  # DC: category 0 -> "0"; AC: EOB -> "0"
    sos = seg(0xDA, b"\x01\x01\x00\x00\x3F\x00")
    # With DC category 0 the block is level-shifted 0 -> gray 128.
    return b"\xFF\xD8" + dqt + sof + dht + sos + b"\x3F" + b"\xFF\xD9"


COVER = placeholder_jpeg()


def digits(s):
    return re.sub(r"[^0-9Xx]", "", s or "").upper()


def by_isbn(isbn):
    isbn = digits(isbn)
    return [b for b in CATALOGUE if isbn and isbn in (b["isbn13"], b["isbn10"])]


def by_words(text, fields):
    words = (text or "").lower().split()
    if not words:
        return []
    return [b for b in CATALOGUE
            if all(any(w in s.lower() for s in fields(b)) for w in words)]


def title_of(b):
    return [b["title"]]


def title_or_author(b):
    return [b["title"]] + b["authors"]


def as_int(v, default):
    try:
        return max(0, int(v))
    except (TypeError, ValueError):
        return default


class Handler(BaseHTTPRequestHandler):
    server_version = "online-sources-stub/1"

    def root(self):
        host, port = self.server.server_address[:2]
        return "http://%s:%d" % (host, port)

    def cover(self, b, size):
        return "%s/covers/b/id/%d-%s.jpg" % (self.root(), b["cover_id"], size)

    def send(self, status, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    # ---- GET: book sources and covers ----
    def do_GET(self):
        url = urlsplit(self.path)
        path, q = url.path, {k: v[0] for k, v in parse_qs(url.query).items()}
        m = re.search(r"/b/id/(\d+)-[SML]\.jpg$", path)
        if m:
            if any(b["cover_id"] == int(m.group(1)) for b in CATALOGUE):
                return self.send(200, COVER, "image/jpeg")
            return self.send(404, {"error": "no such cover"})
        if path.endswith("/search.json"):
            return self.openlibrary_search(q)
        if path.endswith("/books"):
            return self.openlibrary_books(q)
        if path.endswith("/volumes"):
            return self.google_volumes(q)
        m = re.search(r"/isbn/([^/]+)$", path)
        if m:
            found = by_isbn(m.group(1))
            if not found:
                return self.send(404, {"code": 6000, "msg": "book_not_found", "request": path})
            return self.send(200, self.douban_book(found[0]))
        if path.endswith("/search"):
            hits = by_words(q.get("q"), title_or_author)
            shown = hits[:as_int(q.get("count"), 20)]
            return self.send(200, {"count": len(shown), "start": 0, "total": len(hits),
                                   "books": [self.douban_book(b) for b in shown]})
        self.send(404, {"error": "not found", "path": path})

    def openlibrary_search(self, q):
        hits = by_words(q.get("title"), title_of)
        docs = [{"title": b["title"], "author_name": b["authors"], "publisher": [b["publisher"]],
                 "first_publish_year": int(b["publish_date"][:4]),
                 "isbn": [b["isbn13"], b["isbn10"]], "cover_i": b["cover_id"],
                 "language": [b["language"]], "subject": b["subjects"],
                 "number_of_pages_median": b["page_count"]}
                for b in hits[:as_int(q.get("limit"), 100)]]
        self.send(200, {"numFound": len(hits), "start": 0, "docs": docs})

    def openlibrary_books(self, q):
        out = {}
        for key in (q.get("bibkeys") or "").split(","):
            found = by_isbn(key[5:]) if key.upper().startswith("ISBN:") else []
            if found:
                b = found[0]
                out[key] = {"title": b["title"], "authors": [{"name": a} for a in b["authors"]],
                            "publishers": [{"name": b["publisher"]}], "publish_date": b["publish_date"],
                            "number_of_pages": b["page_count"],
                            "identifiers": {"isbn_13": [b["isbn13"]], "isbn_10": [b["isbn10"]]},
                            "subjects": [{"name": s} for s in b["subjects"]],
                            "cover": {s: self.cover(b, s[0].upper()) for s in ("small", "medium", "large")}}
        self.send(200, out)

    def google_volumes(self, q):
        query = (q.get("q") or "").strip()
        if query.startswith("isbn:"):
            hits = by_isbn(query[5:])
        elif query.startswith("intitle:"):
            hits = by_words(query[8:], title_of)
        else:
            hits = by_words(query, title_or_author)
        items = [{"kind": "books#volume", "id": "stub-%d" % b["cover_id"], "volumeInfo": {
            "title": b["title"], "authors": b["authors"], "publisher": b["publisher"],
            "publishedDate": b["publish_date"], "description": b["description"],
            "industryIdentifiers": [{"type": "ISBN_13", "identifier": b["isbn13"]},
                                    {"type": "ISBN_10", "identifier": b["isbn10"]}],
            "pageCount": b["page_count"], "categories": b["subjects"], "averageRating": b["rating"],
            "language": b["language"],
            "imageLinks": {"smallThumbnail": self.cover(b, "S"), "thumbnail": self.cover(b, "M")}}}
            for b in hits[:as_int(q.get("maxResults"), 10)]]
        body = {"kind": "books#volumes", "totalItems": len(hits)}
        if items:
            body["items"] = items
        self.send(200, body)

    def douban_book(self, b):
        return {"title": b["title"], "author": b["authors"], "publisher": b["publisher"],
                "pubdate": b["publish_date"], "isbn13": b["isbn13"], "isbn10": b["isbn10"],
                "pages": str(b["page_count"]), "summary": b["description"],
                "rating": {"average": "%.1f" % (b["rating"] * 2), "max": 10, "min": 0},
                "tags": [{"name": s, "count": 1} for s in b["subjects"]],
                "images": {s: self.cover(b, s[0].upper()) for s in ("small", "medium", "large")}}

    def read_body(self):
        if "chunked" not in (self.headers.get("Transfer-Encoding") or "").lower():
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        raw = b""
        while True:  # chunked: "<hex size>\r\n<data>\r\n" ... "0\r\n\r\n"
            size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
            if size == 0:
                while self.rfile.readline().strip():
                    pass
                return raw
            raw += self.rfile.read(size)
            self.rfile.readline()

    # ---- POST: chat completions ----
    def do_POST(self):
        if not urlsplit(self.path).path.endswith("/v1/chat/completions"):
            return self.send(404, {"error": {"message": "not found", "type": "invalid_request_error"}})
        raw = self.read_body()
        auth = self.headers.get("Authorization") or ""
        if not auth.startswith("Bearer ") or not auth[7:].strip():
            return self.send(401, {"error": {"message": "missing or empty bearer token",
                                             "type": "invalid_request_error", "code": "invalid_api_key"}})
        try:
            req = json.loads(raw or b"{}")
            messages = req["messages"]
            assert isinstance(messages, list) and messages
        except Exception:
            return self.send(400, {"error": {"message": "body must be JSON with a non-empty messages list",
                                             "type": "invalid_request_error"}})
        model = req.get("model") or "unknown"
        users = [m.get("content") or "" for m in messages if isinstance(m, dict) and m.get("role") == "user"]
        text = str(users[-1]) if users else ""
        words = text.split()
        reply = ("[stub %s] %d words, %d chars; reversed:" % (model, len(words), len(text))).split() + words[::-1]
        limit, finish = as_int(req.get("max_tokens"), 4096), "stop"
        if len(reply) > limit:
            reply, finish = reply[:limit], "length"
        prompt_tokens = sum(len(str(m.get("content") or "").split()) for m in messages if isinstance(m, dict))
        self.send(200, {
            "id": "chatcmpl-stub-" + hashlib.sha1(raw).hexdigest()[:16],
            "object": "chat.completion", "created": int(time.time()), "model": model,
            "choices": [{"index": 0, "message": {"role": "assistant", "content": " ".join(reply)},
                         "finish_reason": finish}],
            "usage": {"prompt_tokens": prompt_tokens, "completion_tokens": len(reply),
                      "total_tokens": prompt_tokens + len(reply)}})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("online-sources stub on http://127.0.0.1:%d (Ctrl-C to stop)" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
