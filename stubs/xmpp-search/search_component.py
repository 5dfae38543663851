#!/usr/bin/env python3
# Stand-in for the provider's XMPP user search service (jabber:iq:search, XEP-0055): an external
# component (XEP-0114) on the loopback ejabberd. It answers the app's search fields "e164" and
# "jid" from the server's registered users (ejabberdctl registered_users), whose user names are
# phone numbers. Result rows carry "jid" and "e164". Started by build/xmpp/server.sh.
import argparse
import hashlib
import re
import socket
import subprocess
import sys
import time
import xml.parsers.expat
from xml.sax.saxutils import escape, quoteattr

STREAM_NS = 'http://etherx.jabber.org/streams'
SEARCH_NS = 'jabber:iq:search'
DATA_NS = 'jabber:x:data'
DISCO_INFO = 'http://jabber.org/protocol/disco#info'
DISCO_ITEMS = 'http://jabber.org/protocol/disco#items'


class Element:
    def __init__(self, name, attrs):
        self.name = name  # "ns name" (expat namespace mode) or plain name
        self.attrs = attrs
        self.children = []
        self.text = ''

    @property
    def tag(self):
        return self.name.split(' ')[-1]

    @property
    def ns(self):
        return self.name.split(' ')[0] if ' ' in self.name else ''

    def find(self, tag, ns=None):
        for c in self.children:
            if c.tag == tag and (ns is None or c.ns == ns):
                return c
        return None

    def findall(self, tag, ns=None):
        return [c for c in self.children if c.tag == tag and (ns is None or c.ns == ns)]


class StreamParser:
    """Feeds the component stream into expat and hands each complete top-level stanza on."""

    def __init__(self, on_header, on_stanza):
        self.parser = xml.parsers.expat.ParserCreate(namespace_separator=' ')
        self.parser.StartElementHandler = self.start
        self.parser.EndElementHandler = self.end
        self.parser.CharacterDataHandler = self.chars
        self.stack = []
        self.on_header = on_header
        self.on_stanza = on_stanza

    def feed(self, data):
        self.parser.Parse(data, False)

    def start(self, name, attrs):
        el = Element(name, attrs)
        if not self.stack:
            self.stack.append(el)
            self.on_header(el)
            return
        self.stack[-1].children.append(el)
        self.stack.append(el)

    def end(self, name):
        el = self.stack.pop()
        if len(self.stack) == 1:
            self.stack[0].children.remove(el)
            self.on_stanza(el)
        elif not self.stack:
            raise EOFError('stream closed')

    def chars(self, data):
        if self.stack:
            self.stack[-1].text += data


class Users:
    """Registered user names of the XMPP domain, re-read at most every few seconds."""

    def __init__(self, command, domain):
        self.command = command
        self.domain = domain
        self.names = []
        self.read_at = 0.0

    def get(self):
        if time.time() - self.read_at > 3:
            try:
                out = subprocess.run(self.command + ['registered_users', self.domain],
                                     capture_output=True, text=True, timeout=30).stdout
                self.names = [line.strip() for line in out.splitlines() if line.strip()]
            except Exception as e:  # keep the last list
                print('registered_users failed: %s' % e, file=sys.stderr)
            self.read_at = time.time()
        return self.names


def digits(value):
    value = (value or '').strip()
    if value.startswith('00'):
        value = value[2:]
    return re.sub(r'\D', '', value)


def search(users, domain, e164, jid):
    rows = []
    wanted_number = digits(e164)
    wanted_jid = (jid or '').strip().lower()
    if not wanted_number and not wanted_jid:
        return rows
    for name in users.get():
        user_jid = '%s@%s' % (name, domain)
        if wanted_number and digits(name) != wanted_number:
            continue
        if wanted_jid and user_jid.lower() != wanted_jid and name.lower() != wanted_jid:
            continue
        number = digits(name)
        rows.append((user_jid, '+' + number if number else ''))
    return rows


def field_value(x, var):
    if x is None:
        return ''
    for f in x.findall('field', DATA_NS):
        if f.attrs.get('var') == var:
            v = f.find('value', DATA_NS)
            return v.text if v is not None else ''
    return ''


def reply(stanza, me, payload):
    return "<iq type='result' id=%s from=%s to=%s>%s</iq>" % (
        quoteattr(stanza.attrs.get('id', '')), quoteattr(me), quoteattr(stanza.attrs.get('from', '')), payload)


def error(stanza, me, condition, kind):
    return ("<iq type='error' id=%s from=%s to=%s><error type='%s'><%s xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>"
            "</error></iq>") % (quoteattr(stanza.attrs.get('id', '')), quoteattr(me),
                                quoteattr(stanza.attrs.get('from', '')), kind, condition)


SEARCH_FORM = ("<query xmlns='jabber:iq:search'><instructions>Search users by phone number (e164) or JID"
               "</instructions><x xmlns='jabber:x:data' type='form'><title>User search</title>"
               "<field type='hidden' var='FORM_TYPE'><value>jabber:iq:search</value></field>"
               "<field type='text-single' var='e164' label='Phone number'/>"
               "<field type='text-single' var='jid' label='JID'/></x></query>")


def search_result(rows):
    items = ''.join("<item><field var='jid'><value>%s</value></field><field var='e164'><value>%s</value>"
                    "</field></item>" % (escape(j), escape(n)) for j, n in rows)
    return ("<query xmlns='jabber:iq:search'><x xmlns='jabber:x:data' type='result'>"
            "<field type='hidden' var='FORM_TYPE'><value>jabber:iq:search</value></field>"
            "<reported><field var='jid' label='JID' type='jid-single'/>"
            "<field var='e164' label='Phone number' type='text-single'/></reported>%s</x></query>" % items)


def handle(stanza, me, domain, users):
    if stanza.tag != 'iq' or stanza.attrs.get('type') not in ('get', 'set'):
        return None
    kind = stanza.attrs.get('type')
    query = stanza.children[0] if stanza.children else None
    if query is None:
        return error(stanza, me, 'bad-request', 'modify')
    if query.ns == DISCO_INFO and kind == 'get':
        return reply(stanza, me, "<query xmlns='%s'><identity category='directory' type='user' name='User search'/>"
                                 "<feature var='%s'/><feature var='%s'/></query>" % (DISCO_INFO, DISCO_INFO, SEARCH_NS))
    if query.ns == DISCO_ITEMS and kind == 'get':
        return reply(stanza, me, "<query xmlns='%s'/>" % DISCO_ITEMS)
    if query.ns == SEARCH_NS and kind == 'get':
        return reply(stanza, me, SEARCH_FORM)
    if query.ns == SEARCH_NS and kind == 'set':
        x = query.find('x', DATA_NS)
        if x is not None:
            e164, jid = field_value(x, 'e164'), field_value(x, 'jid')
        else:
            e164 = (query.find('e164', SEARCH_NS) or Element('', {})).text
            jid = (query.find('jid', SEARCH_NS) or Element('', {})).text
        return reply(stanza, me, search_result(search(users, domain, e164, jid)))
    return error(stanza, me, 'service-unavailable', 'cancel')


def run(args):
    users = Users(args.ejabberdctl.split(), args.domain)
    sock = socket.create_connection((args.host, args.port))
    state = {'id': None, 'ready': False}

    def send(text):
        sock.sendall(text.encode('utf-8'))

    def on_header(el):
        state['id'] = el.attrs.get('id', '')
        digest = hashlib.sha1((state['id'] + args.secret).encode('utf-8')).hexdigest()
        send('<handshake>%s</handshake>' % digest)

    def on_stanza(el):
        if el.tag == 'handshake':
            state['ready'] = True
            print('search component %s connected' % args.name, flush=True)
            return
        if el.tag == 'error':
            raise SystemExit('stream error from server')
        answer = handle(el, args.name, args.domain, users)
        if answer:
            send(answer)

    parser = StreamParser(on_header, on_stanza)
    send("<?xml version='1.0'?><stream:stream xmlns='jabber:component:accept' "
         "xmlns:stream='%s' to=%s>" % (STREAM_NS, quoteattr(args.name)))
    while True:
        data = sock.recv(65536)
        if not data:
            break
        parser.feed(data)


def main():
    p = argparse.ArgumentParser()
    p.add_argument('--host', default='127.0.0.1')
    p.add_argument('--port', type=int, default=5347)
    p.add_argument('--name', default='search.localhost')
    p.add_argument('--domain', default='localhost')
    p.add_argument('--secret', default='search-secret')
    p.add_argument('--ejabberdctl', default='ejabberdctl')
    args = p.parse_args()
    # Reconnects while the server restarts; ends when the server is gone for good.
    failures = 0
    while failures < 30:
        try:
            run(args)
            failures = 0
        except (OSError, EOFError, xml.parsers.expat.ExpatError) as e:
            failures += 1
            print('component connection: %s' % e, file=sys.stderr, flush=True)
        time.sleep(1)


if __name__ == '__main__':
    main()
