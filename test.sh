#!/usr/bin/env bash
# Builds the library and runs all its tests: installs and starts MariaDB when needed, creates the
# user of src/main/resources/visit-lib.properties, and starts the RESPAK stand-in from stubs/.
set -euo pipefail
cd "$(dirname "$0")"
props=src/main/resources/visit-lib.properties
user=$(sed -n 's/^db\.user=//p' "$props")
password=$(sed -n 's/^db\.password=//p' "$props")
respak_port=$(sed -n 's#^respak\.url=.*:\([0-9]*\)$#\1#p' "$props")

if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
service mariadb start >/dev/null 2>&1 || true
for _ in $(seq 60); do mariadb -uroot -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
for host in localhost 127.0.0.1; do
    mariadb -uroot -e "CREATE USER IF NOT EXISTS '$user'@'$host' IDENTIFIED BY '$password';
        GRANT ALL PRIVILEGES ON *.* TO '$user'@'$host'; FLUSH PRIVILEGES;"
done

stub=""
if ! (echo >"/dev/tcp/127.0.0.1/$respak_port") 2>/dev/null; then
    java stubs/respak/RespakStub.java "$respak_port" &
    stub=$!
    trap 'kill $stub 2>/dev/null || true' EXIT
    for _ in $(seq 60); do (echo >"/dev/tcp/127.0.0.1/$respak_port") 2>/dev/null && break; sleep 1; done
fi

mvn -B test
