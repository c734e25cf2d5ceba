#!/usr/bin/env bash
# Starts a throwaway PostgreSQL on 127.0.0.1, runs the given command with SS_TEST_DB_URL,
# SS_TEST_DB_USER and SS_TEST_DB_PASSWORD set for it, and stops the server at the end.
# Usage: scripts/with-test-db.sh mvn -B verify
set -euo pipefail

if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
bin=$(dirname "$(ls -d /usr/lib/postgresql/*/bin/initdb | sort -V | tail -n 1)")

# initdb and pg_ctl refuse to run as root
as_owner=()
if [ "$(id -u)" = 0 ]; then
    as_owner=(runuser -u postgres --)
fi

dir=$(mktemp -d)
user=ssjob
password=ssjob-test
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
echo "$password" > "$dir/pwfile"
[ ${#as_owner[@]} -eq 0 ] || chown -R postgres "$dir"

cleanup() {
    "${as_owner[@]}" "$bin/pg_ctl" -D "$dir/data" -m fast stop >/dev/null 2>&1 || true
    rm -rf "$dir"
}
trap cleanup EXIT

"${as_owner[@]}" "$bin/initdb" -D "$dir/data" -U "$user" --pwfile="$dir/pwfile" -A scram-sha-256 >/dev/null
"${as_owner[@]}" "$bin/pg_ctl" -D "$dir/data" -l "$dir/server.log" -w \
    -o "-p $port -c listen_addresses=127.0.0.1 -k $dir" start >/dev/null

export SS_TEST_DB_URL="jdbc:postgresql://127.0.0.1:$port/postgres"
export SS_TEST_DB_USER="$user"
export SS_TEST_DB_PASSWORD="$password"
# keeps Spark's driver on loopback
export SPARK_LOCAL_IP=127.0.0.1
"$@"
