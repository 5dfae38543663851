#!/usr/bin/env bash
# Loopback XMPP server for runs and tests: Debian's ejabberd on 127.0.0.1:5222 (domain localhost)
# plus the user-search stand-in (stubs/xmpp-search, external component search.localhost).
#   bash build/xmpp/server.sh start|stop|status      (idempotent; no systemd needed)
# State lives in $XMPP_RUN_DIR (default /tmp/softphone-xmpp). Test users (user name = phone
# number, password $XMPP_TEST_PASSWORD, default "test1234"): 4930100001, 4930100002, 4930100003.
set -u
HERE="$(cd "$(dirname "$0")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
D="${XMPP_RUN_DIR:-/tmp/softphone-xmpp}"
DOMAIN=localhost
PASS="${XMPP_TEST_PASSWORD:-test1234}"
USERS="4930100001:Alice 4930100002:Bob 4930100003:Carol"
CTL=(ejabberdctl --config-dir "$D/etc" --logs "$D/log" --spool "$D/spool")

up() { "${CTL[@]}" status >/dev/null 2>&1; }

component_running() { [ -f "$D/search.pid" ] && kill -0 "$(cat "$D/search.pid")" 2>/dev/null; }

start() {
  command -v ejabberdctl >/dev/null || { echo "ejabberd is not installed (apt-get install ejabberd)" >&2; exit 1; }
  mkdir -p "$D/etc" "$D/log" "$D/spool"
  cp "$HERE/ejabberd.yml" "$HERE/ejabberdctl.cfg" "$D/etc/"
  cp /etc/ejabberd/inetrc "$D/etc/inetrc"
  # the provider's room option that ejabberd lacks (mod_muc_historylength.erl), on the node's code path
  mkdir -p "$D/ebin"
  inc=(-I "$(ls -d /usr/lib/erlang/lib/p1_xmpp-*/include | head -1)")
  erlc "${inc[@]}" -o "$D/ebin" "$HERE/mod_muc_historylength.erl" 2>&1 | grep -v "behaviour gen_mod\|^%\|^$" >&2 || true
  [ -f "$D/ebin/mod_muc_historylength.beam" ] || { echo "mod_muc_historylength did not compile" >&2; exit 1; }
  sed -i "s#^ERL_OPTIONS=\"#ERL_OPTIONS=\"-pa $D/ebin #" "$D/etc/ejabberdctl.cfg"
  if [ "$(id -u)" = 0 ] && id ejabberd >/dev/null 2>&1; then chown -R ejabberd:ejabberd "$D"; fi
  local fresh=0
  [ -f "$D/users.done" ] || fresh=1
  if ! up; then
    # Debian's package may have started its own ejabberd, which holds port 5222: stop that one.
    if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && ejabberdctl status >/dev/null 2>&1; then
      ejabberdctl stop >/dev/null 2>&1; ejabberdctl stopped >/dev/null 2>&1
    fi
    "${CTL[@]}" start >/dev/null
    for _ in $(seq 1 60); do up && break; sleep 0.5; done
    up || { echo "ejabberd did not start; see $D/log" >&2; tail -n 20 "$D/log/error.log" >&2 2>/dev/null; exit 1; }
  fi
  if [ $fresh = 1 ]; then
    for u in $USERS; do
      n=${u%%:*}; name=${u#*:}
      ( "${CTL[@]}" register "$n" "$DOMAIN" "$PASS" >/dev/null 2>&1
        "${CTL[@]}" set_vcard "$n" "$DOMAIN" FN "$name" >/dev/null 2>&1
        "${CTL[@]}" set_vcard2 "$n" "$DOMAIN" TEL NUMBER "+$n" >/dev/null 2>&1 ) &
    done
    wait
    touch "$D/users.done"
  fi
  if ! component_running; then
    : > "$D/log/search.log"
    nohup python3 "$ROOT/stubs/xmpp-search/search_component.py" --name "search.$DOMAIN" --domain "$DOMAIN" \
      --secret search-secret --ejabberdctl "${CTL[*]}" >>"$D/log/search.log" 2>&1 &
    echo $! > "$D/search.pid"
    for _ in $(seq 1 40); do grep -q connected "$D/log/search.log" && break; sleep 0.25; done
    grep -q connected "$D/log/search.log" || { echo "search component did not connect; see $D/log/search.log" >&2; exit 1; }
  fi
  echo "XMPP server up on 127.0.0.1:5222 (domain $DOMAIN); test users $(for u in $USERS; do printf "%s " "${u%%:*}"; done)(password $PASS)"
}

stop() {
  if component_running; then kill "$(cat "$D/search.pid")" 2>/dev/null; fi
  rm -f "$D/search.pid"
  if up; then
    "${CTL[@]}" stop >/dev/null 2>&1
    for _ in $(seq 1 60); do up || break; sleep 0.5; done
  fi
  echo "XMPP server stopped"
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  status) if up && component_running; then echo up; else echo down; exit 1; fi ;;
  *) echo "usage: $0 start|stop|status" >&2; exit 2 ;;
esac
