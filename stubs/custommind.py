#!/usr/bin/env python3
"""Stand-in for the CustomMind chat service, which can't be had here: a small cinema mind that
answers the app's form POSTs from its listings file (listings.json) and serves the posters that it
names (posters/) and a plain purchase page.

    python3 stubs/custommind.py

Settings: CUSTOMMIND_PORT (8765, as in CustomMindCredentials.CUSTOMMIND_API_URL) and CUSTOMMIND_MIND,
the one mind name that it serves (CustomMindCredentials.CUSTOMMIND_MIND_NAME); a request for any
other mind gets status -1.
"""
import json
import os
import secrets
from http.cookies import SimpleCookie
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(os.environ.get("CUSTOMMIND_PORT", "8765"))
MIND = os.environ.get("CUSTOMMIND_MIND", "YOUR_CUSTOMMIND_MIND_NAME")
BASE = "http://localhost:%d" % PORT
# The event types of CustomMindEventTypes; 0 is a typed message.
BOUGHT, CANCELED, URL_VISITED = 1, 2, 3
CANCEL_OPTIONS = "Me equivoqué de función;Es muy caro;Seguir comprando"

with open(os.path.join(HERE, "listings.json"), encoding="utf-8") as f:
    LISTINGS = json.load(f)


def answer(text, json_message=None):
    return {"text": text, "jsonMessage": json_message}


def film_answers(film):
    poster = "%s/posters/%s" % (BASE, film["poster"])
    times = film["times"]
    return [
        answer("%s se da en %s el %s a las %s." % (film["movie"], film["complex"], film["date"], ", ".join(times))),
        answer("El póster y el trailer:", {"images": [
            {"url": poster, "name": film["movie"]},
            {"url": poster, "name": "Trailer", "youtube": film["youtube"]}]}),
        answer("¿Querés entradas para las %s?" % times[0], {"to_buy": {
            "movie": film["movie"], "complex": film["complex"], "date": film["date"], "time": times[0],
            "image": poster, "url": "%s/comprar?pelicula=%s" % (BASE, quote(film["movie"])),
            "cancel_options": CANCEL_OPTIONS}}),
    ]


def answers(form):
    if form.get("start") == "1":
        return [answer("¡Hola! Soy CineChat, te cuento qué dan en los cines de Capital Federal."),
                answer("Preguntame por una película: %s." % ", ".join(f["movie"] for f in LISTINGS))]
    question = form.get("question", "")
    event_type = int(form.get("event_type", "0"))
    if event_type == URL_VISITED:
        return []
    if event_type == BOUGHT:
        return [answer("¡Gracias por tu compra! Que disfrutes la película.")]
    if event_type == CANCELED:
        return [answer("Cancelaste la compra: «%s». ¿Te busco otra función?" % question)]
    for film in LISTINGS:
        if film["movie"].lower() in question.lower():
            return film_answers(film)
    return [answer("Me preguntaste «%s», pero no lo encontré en la cartelera." % question)]


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, content_type, body, cookie=None):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        if cookie:
            # As written: the app reads the header name "Set-Cookie" exactly.
            self.send_header("Set-Cookie", "session=%s; Path=/" % cookie)
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", "0"))).decode("utf-8")
        # The start request carries localSession twice; the last one is the session's.
        form = {k: v[-1] for k, v in parse_qs(body, keep_blank_values=True).items()}
        cookies = SimpleCookie(self.headers.get("Cookie", ""))
        session = cookies["session"].value if "session" in cookies else secrets.token_hex(8)
        if form.get("mind") != MIND:
            reply = {"status": -1}
        else:
            reply = {"status": 0, "answers-with-json": answers(form), "alive": True}
        self.reply(200, "application/json", json.dumps(reply).encode(), session)

    def do_GET(self):
        name = os.path.basename(self.path)
        if self.path.startswith("/posters/") and os.path.isfile(os.path.join(HERE, "posters", name)):
            with open(os.path.join(HERE, "posters", name), "rb") as f:
                self.reply(200, "image/png", f.read())
        elif self.path.startswith("/comprar"):
            self.reply(200, "text/html; charset=utf-8", "<h1>Entradas</h1><p>Elegí la función.</p>".encode())
        else:
            self.reply(404, "text/plain", b"not found")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", PORT), Handler).serve_forever()
