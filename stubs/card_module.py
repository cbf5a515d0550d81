#!/usr/bin/env python3
"""Stand-in for the card-reader module (a device), on a pseudo-terminal.

It stands for the serial card-reader module that the services talk to: it
answers the host frames with module frames computed from a card file, which stands for the card in
the reader. It also answers HiMaibobServer's [UARTn] channels (blood-pressure meter, scale, card).

Command line
    python3 stubs/card_module.py <link-path>

    Opens a pseudo-terminal, sets it raw with no echo, symlinks <link-path> to the slave device
    (an existing link is replaced), prints one line "ready <link-path>" (then "rx <frame hex>" for
    each host frame it answers) and runs until SIGTERM,
    SIGINT or end of its standard input (so it dies with a parent that holds the pipe; from a
    shell keep stdin open, e.g. `sleep infinity | python3 stubs/card_module.py target/ttyCard`).
    The link is removed on exit.
    Files: <link-path>.card is the card file, re-read at every command;
           <link-path>.firmware receives the firmware (D0 empties it, each D1 payload is appended).

Card file <link-path>.card (shared with the native stand-in stubs/native/BelvolixCard.c, which
reads <devPath>.card)
    Plain text, UTF-8, one key=value per line; blank lines and lines starting with # are ignored;
    the value is everything after the first = (kept as is, nothing trimmed but the line end).
    No file, or kind=none, means no card in the reader (searches get kind 0x16).
    A search whose mask byte lacks the kind's bit (MASK_BITS) gets 0x16 too.

    kind            the card in the reader: m1, contact, magstripe, magstripe_enc (kind 06),
                    barcode, idcard, none                               kind=m1
    uid             M1 UID, hex (answers 23 auth and 29)                uid=11223344
    key             M1 key A, 12 hex digits (default FFFFFFFFFFFF); a 23 with another key gets an
                    error status                                        key=FFFFFFFFFFFF
    block.N         M1 block N (decimal), 16 bytes as 32 hex digits; a 24 for a block not given
                    gets an error status          block.4=31323334353637380000000000000000
    track1, track2, track3
                    magnetic stripe tracks, ASCII (magstripe / magstripe_enc)
                                                            track2=6229180111295657=2506201
    barcode         barcode / QR text (kind barcode)                    barcode=HELLO-QR-123
    id.name, id.sex (1 male / 2 female), id.nation (2-digit code, 01 = 汉), id.birth (yyyyMMdd),
    id.address, id.number (18 chars), id.department, id.from (yyyyMMdd), id.to (yyyyMMdd or 长期)
                    second-generation ID card (kind idcard): the B4 payload (ID_FIELDS) is
                    built from them; the native readIDCard returns them  id.name=张三
    module          module capability byte for A804, 2 hex digits; without it A804 gets the
                    status-only reply FAFBFCFD04000004BB                module=70
    version         version text for A1 (default: the HiMaibobServer.main sample text)
                                                  version=<PN>100322</PN><SV>3.1</SV>
    psam1, psam2    ATR (hex, starting 3B) of the PSAM in slot 1 / 2 for 740D / 740E; absent = no
                    PSAM (error status reply); the native checkPSAM returns psam1  psam1=3B021450
    chip.cardNo, chip.idCardNo, chip.name, chip.districtCode, chip.ssckey
                    contact card (kind contact): native readChipCard / readChipCardBJ
                                                                        chip.cardNo=A12345678
    smyk.cardNo     native readXM4442 (m1Tag SMYK)
    nbsb.cardNo     native readTSicardNingbo: computerId|cardNo|idCardNo|name|sex|districtCode
    dgyh.cardNo     native readDGyh
    bank.cardNo     native readBank
    sxjc.cardNo, sxjc1.cardNo   native readSXJC / readSXJC1
    so.version      native getVersionName (cardNo)                      so.version=BelvolixCard 1.0
    bp.sys, bp.dia, bp.pul, bp.time (yyyy-MM-dd HH:mm:ss; default now)
                    HiMaibobServer blood-pressure meter (channel 1): the result frame, sent after
                    the reply to the unlock command                     bp.sys=128
    scale.height, scale.weight, scale.bmi
                    HiMaibobServer L06B scale (channel 2): integer frame values (1700, 700, 242),
                    sent after com.l06b.start                           scale.height=1700

    Native reads (stand-in of libBelvolixCard) need the matching kind (contact for the chip, smyk,
    nbsb, dgyh, bank and sxjc readers, m1 for readM1/readM1UID, idcard for readIDCard) and their
    fields; no card, another kind or a missing field gives resultCode < 0.
    The card file author keeps fafbfcfd out of every value and starts no UID, block or payload
    with 00.
"""
import datetime
import fcntl
import os
import pty
import select
import signal
import sys
import termios
import time
import tty

HEAD = b"\xfa\xfb\xfc\xfd"
ENV_HEAD = b"[UART"
OK = bytes.fromhex("FAFBFCFD04000004BB")
ERROR = bytes.fromhex("FAFBFCFD04000105BB")
KINDS = {"contact": 0x01, "m1": 0x02, "magstripe": 0x03, "barcode": 0x04, "idcard": 0x05,
         "magstripe_enc": 0x06}
# The search mask bit (A800xx) that selects each kind.
MASK_BITS = {"contact": 0x02, "m1": 0x04, "magstripe": 0x08, "magstripe_enc": 0x08, "barcode": 0x10,
             "idcard": 0x20}
DEFAULT_VERSION = ("<PN>100322</PN><SV>3.1</SV><HV>2.0</HV><BT>2.6B</BT>"
                   "<DOP>20190118</DOP><MCU>GD32</MCU>")
# ID text block: (card file key, bytes) in the payload's order; 36 reserved bytes at the end.
ID_FIELDS = [("id.name", 30), ("id.sex", 2), ("id.nation", 4), ("id.birth", 16),
             ("id.address", 70), ("id.number", 36), ("id.department", 30), ("id.from", 16),
             ("id.to", 16), (None, 36)]
GAP = 0.03  # pause between two frames of one answer


def xor(data):
    x = 0
    for b in data:
        x ^= b
    return x


def reply(status, payload=b""):
    """FAFBFCFD | Llo Lhi | ST payload | XOR | BB, L = payload bytes + 4."""
    n = len(payload) + 4
    body = bytes([n & 0xFF, n >> 8, status]) + payload
    return HEAD + body + bytes([xor(body), 0xBB])


def envelope(ch, frame):
    """[UARTch][Llo Lhi]: frame."""
    return ENV_HEAD + bytes([ch]) + b"][" + bytes([len(frame) & 0xFF, len(frame) >> 8]) + b"]:" + frame


def read_card(path):
    card = {}
    try:
        with open(path, encoding="utf-8") as f:
            lines = f.read().split("\n")
    except OSError:
        return card
    for line in lines:
        line = line.rstrip("\r")
        if line and not line.startswith("#") and "=" in line:
            k, v = line.split("=", 1)
            card[k] = v
    return card


def tracks(card):
    out = b""
    for i in (1, 2, 3):
        t = card.get("track%d" % i, "").encode("ascii", "replace")[:255]
        out += bytes([i, len(t)]) + t
    return out


def id_payload(card):
    text = b""
    for key, size in ID_FIELDS:
        field = b""
        for ch in card.get(key, "") if key else "":
            c = ch.encode("utf-16-le")
            if len(field) + len(c) > size:
                break
            field += c
        text += field + " ".encode("utf-16-le") * ((size - len(field)) // 2)
    return bytes.fromhex("01000400") + text + b"\x55" * 1024


def card_answer(cmd, card, base):
    """The module frames answering one host command (the bytes between the length and the XOR)."""
    kind = card.get("kind", "none")
    m1 = kind == "m1"
    try:
        uid = bytes.fromhex(card.get("uid", ""))
    except ValueError:
        uid = b""
    if cmd[:2] == b"\xa8\x00" and len(cmd) == 3:
        if kind not in KINDS or not cmd[2] & MASK_BITS[kind]:
            return [reply(0, b"\x16")]
        code = KINDS[kind]
        if kind in ("magstripe", "magstripe_enc"):
            return [reply(0, bytes([code]) + tracks(card))]
        if kind == "barcode":
            text = card.get("barcode", "").encode("utf-8")[:255]
            return [reply(0, bytes([4, len(text)]) + text)]
        return [reply(0, bytes([code]))]
    if cmd == b"\xa8\x01\xff":
        return [reply(0, b"\x00")]
    if cmd == b"\xa8\x04":
        if "module" in card:
            return [reply(0, bytes.fromhex(card["module"])[:1])]
        return [OK]
    if cmd == b"\xa1":
        return [reply(0, card.get("version", DEFAULT_VERSION).encode("utf-8"))]
    if cmd in (b"\x74\x0d", b"\x74\x0e"):
        atr = card.get("psam1" if cmd[1] == 0x0D else "psam2", "")
        return [reply(0, bytes.fromhex(atr))] if atr else [ERROR]
    if cmd in (b"\xa4\x50", b"\x2b\x01", b"\xb0", b"\xb1", b"\xd2"):
        return [OK]
    if cmd[:1] == b"\x23" and len(cmd) == 9:
        sector = cmd[2]
        sectors = [int(k[6:]) // 4 for k in card if k.startswith("block.") and k[6:].isdigit()]
        key = card.get("key", "FFFFFFFFFFFF").lower()
        if m1 and uid and sector in sectors and cmd[3:].hex() == key:
            return [reply(0, uid)]
        return [ERROR]
    if cmd[:1] == b"\x24" and len(cmd) == 2:
        block = card.get("block.%d" % cmd[1], "")
        if m1 and len(block) == 32:
            return [reply(0, bytes.fromhex(block))]
        return [ERROR]
    if cmd == b"\x29":
        return [reply(0, uid)] if m1 and uid else [ERROR]
    if cmd == b"\xb4":
        return [reply(0, id_payload(card))] if kind == "idcard" else [ERROR]
    if cmd == b"\xd0":
        open(base + ".firmware", "wb").close()
        return [OK]
    if cmd[:1] == b"\xd1":
        with open(base + ".firmware", "ab") as f:
            f.write(cmd[1:])
        return [OK]
    return [ERROR]


def bp_frame(data):
    """AA 80 03 | len data | XOR of 03 and the rest."""
    body = bytes([0x03, len(data)]) + data
    return b"\xaa\x80" + body + bytes([xor(body)])


def bp_answer(frame, card):
    """Channel 1, blood-pressure meter: CC 80 03 | 03 01 TT PP | XOR."""
    if len(frame) < 7 or frame[:3] != b"\xcc\x80\x03":
        return []
    ttype, param = frame[5], frame[6]
    out = [bp_frame(bytes([0x01, ttype, param if ttype == 0x08 else 0x00]))]
    if ttype == 0x08 and param == 0x00 and all(("bp." + k) in card for k in ("sys", "dia", "pul")):
        t = card.get("bp.time", "")
        t = datetime.datetime.strptime(t, "%Y-%m-%d %H:%M:%S") if t else datetime.datetime.now()
        data = bytes([0x01, 0x06, 0x00, t.year - 2000, t.month, t.day, t.hour, t.minute, t.second])
        for k in ("sys", "dia", "pul"):
            v = int(card["bp." + k])
            data += bytes([v // 10, v % 10])
        out.append(bp_frame(data))
    return out


def scale_answer(frame, card):
    """Channel 2, L06B scale: after the start frame A55A068300AF010001, height, weight and BMI."""
    if frame != bytes.fromhex("A55A068300AF010001"):
        return []
    out = []
    for ttype, key in ((0x03, "scale.height"), (0x0F, "scale.weight"), (0x05, "scale.bmi")):
        if key in card:
            v = int(card[key])
            out.append(bytes([0xA5, 0x5A, 0x05, 0x83, 0x00, ttype, (v >> 8) & 0xFF, v & 0xFF]))
    return out


def next_frame(buf):
    """Take one whole host frame off buf: (channel or None, frame), or None when incomplete."""
    while buf:
        if buf[:4] == HEAD[:len(buf[:4])]:
            if len(buf) < 6:
                return None
            n = (buf[4] | buf[5] << 8) + 5
            if n >= 9 and len(buf) >= n and buf[n - 1] == 0xBB:
                frame = bytes(buf[:n])
                del buf[:n]
                return None, frame
            if n >= 9 and len(buf) < n:
                return None
        elif buf[:5] == ENV_HEAD[:len(buf[:5])]:
            if len(buf) < 12:
                return None
            n = (buf[8] | buf[9] << 8) + 12
            if len(buf) < n:
                return None
            frame = bytes(buf[12:n])
            ch = buf[5]
            del buf[:n]
            return ch, frame
        del buf[:1]  # not the start of a frame: resynchronise
    return None


def answer(ch, frame, base):
    card = read_card(base + ".card")
    if ch == 0x31:
        return [envelope(ch, f) for f in bp_answer(frame, card)]
    if ch == 0x32:
        return [envelope(ch, f) for f in scale_answer(frame, card)]
    if ch not in (None, 0x34):
        return []
    if frame[:4] != HEAD or len(frame) < 9 or frame[-1] != 0xBB:
        return []
    if xor(frame[4:-2]) != frame[-2]:
        out = [ERROR]
    else:
        out = card_answer(frame[6:-2], card, base)
    return out if ch is None else [envelope(ch, f) for f in out]


def wait_drained(slave):
    """Wait (at most 2 s) until the host has read what is queued, so frames are never joined."""
    end = time.time() + 2
    while time.time() < end:
        queued = fcntl.ioctl(slave, termios.FIONREAD, b"\0\0\0\0")
        if int.from_bytes(queued, sys.byteorder) == 0:
            return
        time.sleep(0.005)


def write_all(fd, data):
    while data:
        data = data[os.write(fd, data):]


def main():
    if len(sys.argv) != 2:
        sys.exit("usage: card_module.py <link-path>")
    link = sys.argv[1]
    master, slave = pty.openpty()
    tty.setraw(slave)  # raw: no echo, no line editing, no signals, 8 bits
    slave_name = os.ttyname(slave)
    if os.path.islink(link) or os.path.exists(link):
        os.remove(link)
    os.symlink(slave_name, link)

    def stop(signum, frame):
        raise SystemExit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("ready " + link, flush=True)
    buf = bytearray()
    last = time.time()
    try:
        while True:
            ready, _, _ = select.select([master, sys.stdin.fileno()], [], [], 1.0)
            if sys.stdin.fileno() in ready and not os.read(sys.stdin.fileno(), 4096):
                break
            if master not in ready:
                if buf and time.time() - last > 1.0:
                    buf.clear()  # an incomplete frame that never finished
                continue
            buf += os.read(master, 4096)
            last = time.time()
            while True:
                got = next_frame(buf)
                if got is None:
                    break
                ch, frame = got
                print("rx %s%s" % ("" if ch is None else "[UART%c] " % ch, frame.hex().upper()), flush=True)
                try:
                    outs = answer(ch, frame, link)
                except (ValueError, OSError) as e:  # e.g. a bad hex value in the card file
                    print("card_module: %s" % e, file=sys.stderr, flush=True)
                    outs = [ERROR] if ch is None else [envelope(ch, ERROR)] if ch == 0x34 else []
                for i, out in enumerate(outs):
                    if i:
                        time.sleep(GAP)
                        wait_drained(slave)
                    write_all(master, out)
    finally:
        if os.path.islink(link) and os.readlink(link) == slave_name:
            os.remove(link)


if __name__ == "__main__":
    main()
