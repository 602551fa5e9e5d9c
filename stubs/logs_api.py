#!/usr/bin/env python3
"""Stand-in for the migration-logs API, which can't be had here: takes POSTs on localhost:8085
(capacitor.config.json's baseApiUrl), prints each body it got and answers 200."""
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        print(self.path, body.decode(), flush=True)
        self.send_response(200)
        self.end_headers()
        self.wfile.write(b'ok')


HTTPServer(('localhost', 8085), Handler).serve_forever()
