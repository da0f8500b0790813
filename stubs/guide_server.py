#!/usr/bin/env python3
"""A stand-in for the TV guide JSON server that webreader.DRtalk.query talks to.

It works out each answer from the request and a data file on this machine (stubs/guide.json
is a sample), in the shapes that DRtalk's callers read.
Usage: python3 stubs/guide_server.py PORT DATAFILE [TODAY]  (TODAY as yyyy-MM-dd, else today)
"""
import datetime
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

PREFIX = "/tv/oversigt/json/guide/"


def answer(data, today, path):
    """The answer to a request for path, as a dict."""
    # A path without PREFIX keeps its leading '/', so it names no method.
    method, _, params = path.removeprefix(PREFIX).partition("?")
    query = {key: values[0] for key, values in parse_qs(params).items()}
    schedules = data["schedules"]
    if method == "channels":
        # params is "type":tv
        return {"Channels": data["channels"].get(params.partition(":")[2].strip('"'), [])}
    if method == "availableBroadcastDates":
        return {"result": sorted({date for days in schedules.values() for date in days})}
    if method == "currentBroadcastDate":
        return {"result": today}
    if method == "schedule" and query.get("channelid") in schedules:
        programs = schedules[query["channelid"]].get(query.get("days"), [])
        return {"TimeSection": [{"Programs": programs}]}
    if method == "ProgramDetails/" and query.get("id") in data["descriptions"]:
        return {"Description": data["descriptions"][query["id"]]}
    return {"error": "no such method, channel or program: " + path}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        self.rfile.read(int(self.headers.get("Content-Length", 0)))
        body = json.dumps(answer(self.server.data, self.server.today, self.path), separators=(",", ":")).encode()
        # One write, so that the whole answer is there when DRtalk.query reads it.
        self.wfile.write(b"HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: %d\r\n"
                         b"Connection: close\r\n\r\n%s" % (len(body), body))
        self.close_connection = True


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    with open(sys.argv[2], encoding="utf-8") as file:
        server.data = json.load(file)
    server.today = sys.argv[3] if len(sys.argv) > 3 else datetime.date.today().isoformat()
    server.serve_forever()
