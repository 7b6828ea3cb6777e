#!/usr/bin/env python3
"""Stand-in for the device on the serial port (the hardware is not rebuilt).

It opens a pseudo-terminal in raw mode, links its port to PATH (default /tmp/pelvicfloor-tty)
and writes each text frame it reads back unchanged, as the device echoes each command. A binary
frame (MsgHexJob's) is acknowledged as text: T:<hex of the frame after its first byte>0D.
Point the app's serial port setting (NDCacheToolKit SERIAL_PATH) at PATH.
Usage: python3 stubs/serial-device/echo_device.py [PATH]   (stops on SIGTERM or Ctrl-C)
"""
import os, pty, signal, sys, tty

path = sys.argv[1] if len(sys.argv) > 1 else '/tmp/pelvicfloor-tty'
master, slave = pty.openpty()
tty.setraw(slave)  # no echo by the line discipline, no line editing: bytes pass as sent
if os.path.lexists(path):
    os.remove(path)
os.symlink(os.ttyname(slave), path)
signal.signal(signal.SIGTERM, lambda *a: sys.exit(0))


def reply(frame):
    try:
        if frame.decode('utf-8').isprintable():
            return frame
    except UnicodeDecodeError:
        pass
    return b'T:' + frame[1:].hex().upper().encode() + b'0D'


print(path, '->', os.ttyname(slave), flush=True)
try:
    while True:
        frame = os.read(master, 4096)
        if frame:
            os.write(master, reply(frame))
except KeyboardInterrupt:
    pass
finally:
    os.remove(path)
