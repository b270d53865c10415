#!/bin/bash
# Stand-in for the user's NAS: starts Debian's samba (apt package samba) on 127.0.0.1:445 with
# stubs/samba/smb.conf, share "comics" = /tmp/comiclab-samba/share, user "comiclab" with the
# password "comiclab-pass". Needs root. Does nothing when the server already answers.
# Used by .ci/run before the tests, by the NAS tests when the port is closed, and by runs that use NAS.
set -e
CONF="$(cd "$(dirname "$0")" && pwd)/smb.conf"
ROOT=/tmp/comiclab-samba
if (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; then exit 0; fi
mkdir -p $ROOT/run $ROOT/lock $ROOT/state $ROOT/cache $ROOT/private $ROOT/ncalrpc $ROOT/share
chmod 755 $ROOT $ROOT/share
id comiclab >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin comiclab
# Test comics: a sample CBZ of two plain PNG pages when the share is still empty.
if [ -z "$(ls -A $ROOT/share)" ]; then
  mkdir -p $ROOT/share/Samples
  python3 - $ROOT/share/Samples/sample.cbz <<'PY'
import struct, sys, zipfile, zlib
def png(w, h, rgb):
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")
with zipfile.ZipFile(sys.argv[1], "w") as z:
    z.writestr("001.png", png(60, 90, (200, 60, 60)))
    z.writestr("002.png", png(60, 90, (60, 60, 200)))
PY
  chmod -R a+rX $ROOT/share
fi
printf 'comiclab-pass\ncomiclab-pass\n' | smbpasswd -c "$CONF" -s -a comiclab >/dev/null
smbd -D -s "$CONF"
for _ in $(seq 50); do
  if (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; then exit 0; fi
  sleep 0.2
done
echo "samba did not start; see $ROOT/log.smbd" >&2
exit 1
