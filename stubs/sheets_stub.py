#!/usr/bin/env python3
"""Stand-in for Google's Sheets, Drive and sign-in servers, for running the Sheets mode on this
machine. It is not Google's service: it keeps each spreadsheet as a JSON file in DATA_DIR,
answers the few calls that the program makes, and writes updates back to those files.

Usage: python3 stubs/sheets_stub.py PORT DATA_DIR

A spreadsheet is DATA_DIR/<spreadsheetId>.json:
  {"title": ..., "folder": ..., "sheets": [{"title": ..., "values": [[...], ...]}]}
"""
import gzip
import json
import os
import re
import secrets
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA_DIR = sys.argv[2] if len(sys.argv) > 2 else "."
TOKENS = set()
LOCK = threading.Lock()


def load(spreadsheet_id):
    path = os.path.join(DATA_DIR, spreadsheet_id + ".json")
    if "/" in spreadsheet_id or not os.path.isfile(path):
        return None
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def save(spreadsheet_id, spreadsheet):
    with open(os.path.join(DATA_DIR, spreadsheet_id + ".json"), "w", encoding="utf-8") as f:
        json.dump(spreadsheet, f, indent=1)


def text(value):
    """A cell as the Sheets API shows it: a whole number without ".0"."""
    if isinstance(value, bool):
        return "TRUE" if value else "FALSE"
    if isinstance(value, float) and value.is_integer():
        return str(int(value))
    return "" if value is None else str(value)


def column_index(letters):
    index = 0
    for letter in letters.upper():
        index = index * 26 + ord(letter) - ord("A") + 1
    return index - 1


def parse_range(a1):
    """'Sheet title'!P2:U2 or a sheet title alone -> (title, first row, first column)."""
    match = re.fullmatch(r"(?:'((?:[^']|'')*)'|([^'!]+))(?:!([A-Za-z]+)(\d+)(?::[A-Za-z]+\d+)?)?", a1)
    if not match:
        return None
    title = match.group(1).replace("''", "'") if match.group(1) is not None else match.group(2)
    if match.group(3) is None:
        return title, None, None
    return title, int(match.group(4)) - 1, column_index(match.group(3))


def find_sheet(spreadsheet, title):
    return next((s for s in spreadsheet["sheets"] if s["title"] == title), None)


class Handler(BaseHTTPRequestHandler):

    def answer(self, status, body):
        data = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, message):
        self.answer(status, {"error": {"code": status, "message": message}})

    def authorized(self):
        auth = self.headers.get("Authorization", "")
        if auth.startswith("Bearer ") and auth[7:] in TOKENS:
            return True
        self.error(401, "Request had invalid authentication credentials.")
        return False

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                data += self.rfile.read(size)
                self.rfile.readline()
                if size == 0:
                    break
        else:
            data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.headers.get("Content-Encoding", "").lower() == "gzip":
            data = gzip.decompress(data)
        return data.decode("utf-8")

    def do_POST(self):
        url = urlparse(self.path)
        if url.path == "/token":
            form = parse_qs(self.body())
            if not form.get("refresh_token"):
                return self.error(400, "invalid_grant")
            token = secrets.token_hex(16)
            TOKENS.add(token)
            return self.answer(200, {"access_token": token, "expires_in": 3600, "token_type": "Bearer"})
        match = re.fullmatch(r"/v4/spreadsheets/([^/]+)/values:batchUpdate", url.path)
        if not match:
            return self.error(404, "Not found: " + url.path)
        if not self.authorized():
            return
        request = json.loads(self.body())
        with LOCK:
            spreadsheet = load(match.group(1))
            if spreadsheet is None:
                return self.error(404, "Requested entity was not found.")
            cells = 0
            for data in request.get("data", []):
                where = parse_range(data["range"])
                sheet = where and find_sheet(spreadsheet, where[0])
                if not sheet or where[1] is None:
                    return self.error(400, "Unable to parse range: " + data["range"])
                _, first_row, first_col = where
                rows = sheet.setdefault("values", [])
                for r, new_row in enumerate(data.get("values", [])):
                    while len(rows) <= first_row + r:
                        rows.append([])
                    row = rows[first_row + r]
                    for c, value in enumerate(new_row):
                        while len(row) <= first_col + c:
                            row.append("")
                        row[first_col + c] = text(value)
                        cells += 1
            save(match.group(1), spreadsheet)
        self.answer(200, {"spreadsheetId": match.group(1), "totalUpdatedCells": cells})

    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if not self.authorized():
            return
        if url.path == "/drive/v3/files":
            folder = re.search(r"'((?:[^'\\]|\\.)*)' in parents", query.get("q", [""])[0])
            files = []
            for name in sorted(os.listdir(DATA_DIR)):
                if name.endswith(".json"):
                    spreadsheet = load(name[:-5])
                    if folder and spreadsheet.get("folder") == folder.group(1):
                        files.append({"id": name[:-5], "name": spreadsheet["title"]})
            if not files:
                return self.error(404, "File not found: " + (folder.group(1) if folder else "") + ".")
            return self.answer(200, {"kind": "drive#fileList", "files": files})
        match = re.fullmatch(r"/v4/spreadsheets/([^/:]+)(/values:batchGet)?", url.path)
        spreadsheet = match and load(match.group(1))
        if not spreadsheet:
            return self.error(404, "Requested entity was not found.")
        if not match.group(2):
            return self.answer(200, {
                "spreadsheetId": match.group(1),
                "properties": {"title": spreadsheet["title"]},
                "sheets": [{"properties": {"sheetId": i, "title": s["title"], "index": i}}
                           for i, s in enumerate(spreadsheet["sheets"])]})
        ranges = []
        for a1 in query.get("ranges", []):
            where = parse_range(a1)
            sheet = where and find_sheet(spreadsheet, where[0])
            if not sheet or where[1] is not None:
                return self.error(400, "Unable to parse range: " + a1)
            rows = [[text(v) for v in row] for row in sheet.get("values", [])]
            for row in rows:
                while row and row[-1] == "":
                    row.pop()
            while rows and not rows[-1]:
                rows.pop()
            value_range = {"range": a1, "majorDimension": "ROWS"}
            if rows:
                value_range["values"] = rows
            ranges.append(value_range)
        self.answer(200, {"spreadsheetId": match.group(1), "valueRanges": ranges})

    def log_message(self, format, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path))


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
