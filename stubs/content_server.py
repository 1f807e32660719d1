#!/usr/bin/env python3
"""Stand-in for the app's download hosts (quran-pages.example, downloads.example, files.example).

Serves placeholder page images, silent MP3s and translation databases for any host name,
for plain paths and for proxy-form requests ("GET http://host/path HTTP/1.1").
Usage: content_server.py [port]   (or env CONTENT_SERVER_PORT; default 18080; binds 127.0.0.1)
"""
import io, os, re, sqlite3, struct, sys, tempfile, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

TSV = os.environ.get("TRANSLATIONS_TSV", os.path.join(os.path.dirname(os.path.abspath(__file__)), "translations.tsv"))
FONT = {  # 3x5 digits, rows top to bottom
    "0": ["111", "101", "101", "101", "111"], "1": ["010", "110", "010", "010", "111"],
    "2": ["111", "001", "111", "100", "111"], "3": ["111", "001", "111", "001", "111"],
    "4": ["101", "101", "111", "001", "001"], "5": ["111", "100", "111", "001", "111"],
    "6": ["111", "100", "111", "101", "111"], "7": ["111", "001", "001", "001", "001"],
    "8": ["111", "101", "111", "101", "111"], "9": ["111", "101", "111", "001", "111"]}


def page_png(n, w=456, h=672, s=24):
    """White grayscale PNG with the number n drawn in dark blocks, s pixels per font dot."""
    text = str(n)
    tw, th = (len(text) * 4 - 1) * s, 5 * s
    x0, y0 = (w - tw) // 2, (h - th) // 2
    rows = []
    for y in range(h):
        row = bytearray(b"\xff" * w)
        fy = (y - y0) // s
        if 0 <= fy < 5:
            for i, d in enumerate(text):
                for fx, bit in enumerate(FONT[d][fy]):
                    if bit == "1":
                        a = x0 + (i * 4 + fx) * s
                        row[a:a + s] = b"\x20" * s
        rows.append(b"\x00" + bytes(row))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 0, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows), 9)) + chunk(b"IEND", b""))


# MPEG-1 Layer III, 128 kbps, 44.1 kHz, mono, no CRC: 417-byte frames, zeroed side info = silence.
SILENT_MP3 = (b"\xff\xfb\x90\xc4" + bytes(413)) * 20


def translation_zip(name):
    rows = []
    if os.path.exists(TSV):
        with open(TSV, encoding="utf-8") as f:
            for line in f:
                p = line.rstrip("\r\n").split("\t", 3)
                if len(p) == 4 and p[0] == name and p[1].isdigit() and p[2].isdigit():
                    rows.append((int(p[1]), int(p[2]), p[3]))
    if not rows:
        return None
    with tempfile.TemporaryDirectory() as d:
        db = os.path.join(d, name)
        con = sqlite3.connect(db)
        con.execute("CREATE TABLE verses_content(c0sura INTEGER, c1ayah INTEGER, c2text TEXT)")
        con.executemany("INSERT INTO verses_content VALUES (?,?,?)", rows)
        con.commit()
        con.close()
        buf = io.BytesIO()
        with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
            z.write(db, name)
    return buf.getvalue()


def content(path):
    """(body, content type) for a path, or None."""
    m = re.fullmatch(r"/page/(\d{1,3})\.png", path)
    if m and 1 <= int(m.group(1)) <= 604 and not m.group(1).startswith("0"):
        return page_png(int(m.group(1))), "image/png"
    m = re.fullmatch(r"/audio/[^?#]+/(\d{3})(\d{3})\.mp3", path)
    if m and 1 <= int(m.group(1)) <= 114 and 1 <= int(m.group(2)) <= 286:
        return SILENT_MP3, "audio/mpeg"
    m = re.fullmatch(r"/translationDatabase/([A-Za-z0-9_]+)\.zip", path)
    if m:
        body = translation_zip(m.group(1))
        return (body, "application/zip") if body else None
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def reply(self, with_body):
        path = urlsplit(self.path).path if "://" in self.path else self.path.split("?")[0]
        found = content(path) if self.command in ("GET", "HEAD") else None
        body, ctype = found or (b"not found\n", "text/plain")
        self.send_response(200 if found else 404)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if with_body:
            self.wfile.write(body)

    def do_GET(self):
        self.reply(True)

    def do_HEAD(self):
        self.reply(False)

    do_POST = do_PUT = do_DELETE = do_GET


if __name__ == "__main__":
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("CONTENT_SERVER_PORT", 18080))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print(f"content server on 127.0.0.1:{port}", file=sys.stderr, flush=True)
    server.serve_forever()
