# Stand-in for the app's servers (config, channel list, EPG, billing, icons, playlists, streams,
# YouTube and VK): one local server, routed by path, answering from the data files in data/.
# Usage: python3 server.py <state dir>   (listens on 127.0.0.1:443 with TLS and 127.0.0.1:80)
import hashlib
import json
import os
import re
import secrets
import ssl
import struct
import sys
import threading
import time
import zlib
from datetime import datetime, timedelta, timezone, time as dtime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
STATE_DIR = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, '..', '..', 'target', 'stubs')


def load(name):
    with open(os.path.join(HERE, 'data', name), encoding='utf-8') as f:
        return {k: v for k, v in json.load(f).items() if not k.startswith('_')}


USERS, EPG, MEDIA = load('users.json'), load('epg.json'), load('media.json')
STATE_FILE = os.path.join(STATE_DIR, 'state.json')
LOCK = threading.RLock()
try:
    with open(STATE_FILE, encoding='utf-8') as f:
        STATE = json.load(f)
except (OSError, ValueError):
    STATE = {}
for key in ('channels', 'registered', 'secrets'):
    STATE.setdefault(key, {})
LOG = open(os.path.join(STATE_DIR, 'server.log'), 'a', encoding='utf-8')


def log(text):
    with LOCK:
        LOG.write('%s %s\n' % (time.strftime('%H:%M:%S'), text))
        LOG.flush()


def save_state():
    tmp = STATE_FILE + '.tmp'
    with open(tmp, 'w', encoding='utf-8') as f:
        json.dump(STATE, f)
    os.replace(tmp, STATE_FILE)


# ---- users ----

def user_for(mac, serial=''):
    """The account record for a MAC: a data user, a MAC registered by checkout, or "default"."""
    mac = mac.strip().lower()
    known = USERS['users'].get(mac)
    if known and (known['status'] == 'active' or mac not in STATE['registered']):
        record = dict(known)
    elif mac in STATE['registered']:
        name = 'user-' + mac.replace(':', '')
        record = dict(USERS['registered'], user=name,
                      vkToken='vk-' + hashlib.sha1(name.encode()).hexdigest()[:12])
    else:
        record = dict(USERS['default'])
    record.setdefault('serial', serial)
    return record


def user_by_name(name):
    for mac in list(USERS['users']) + list(STATE['registered']):
        record = user_for(mac)
        if record['user'] == name:
            return record
    return None


def secret_for(name):
    with LOCK:
        if name not in STATE['secrets']:
            STATE['secrets'][name] = secrets.token_hex(8)
            save_state()
        return STATE['secrets'][name]


def config(p):
    u = user_for(str(p.get('mac', '')), str(p.get('serial', '')))
    regular = u['user'] != 'default'
    return {'user': u['user'], 'serial': u['serial'], 'private': u['private'],
            'extUrl': json.dumps(u['playlists']) if u['playlists'] else '',
            'gpToken': USERS['gpToken'], 'vkToken': u.get('vkToken', ''), 'status': u['status'],
            'newVersion': u['newVersion'], 'secret': secret_for(u['user']) if regular else ''}


# ---- channel lists ----

def epg_code(name):
    for code, ch in EPG.items():
        if name.strip().lower() in (n.lower() for n in ch['names']):
            return code
    return 'ext'


def process_upload(p):
    u = user_by_name(str(p.get('user', '')))
    if u is None:
        return 'Upload error: unknown user'
    groups, channels, group = [], [None], ''
    for text in (p.get('plistJson') or {}).values():
        for line in str(text).splitlines():
            if line.startswith('group,'):
                group = line[6:]
                groups.append({'name': group, 'pos': len(channels) - 1})
            elif line.startswith('ext,'):
                rest = line[4:]
                cut = re.search(r',(?=[A-Za-z][\w+.-]*://)', rest)
                name, url = (rest[:cut.start()], rest[cut.end():]) if cut else rest.rsplit(',', 1)
                ch = {'chName': name, 'chNr': 'avi' if group in MEDIA['vodGroups'] else epg_code(name),
                      'chUrl': url, 'gr': group, 'par': u['pin'] if group in u.get('locked', []) else '',
                      'pos': len(channels)}
                if '|User-Agent=' in url:
                    ch['chUrl'], ch['agent'] = url.split('|User-Agent=', 1)
                channels.append(ch)
    channels[0] = groups
    with LOCK:
        STATE['channels'][u['user']] = channels
        save_state()
    return 'Upload success: %d channels in %d groups' % (len(channels) - 1, len(groups))


def channel_data(p):
    answer = {kind: [c for c, ch in EPG.items() if kind in ch.get('icons', [])]
              for kind in ('icons', 'iconsHi', 'iconsSmall', 'iconsSmallHi')}
    answer['archive'] = [{'check': MEDIA['archiveHosts'],
                          'channels': [c for c, ch in EPG.items() if ch.get('archive')]}]
    user = str(p.get('cid', ''))
    if user in STATE['channels'] and p.get('secret') and p.get('secret') == STATE['secrets'].get(user):
        answer['channels'] = STATE['channels'][user]
    return answer


# ---- EPG: each channel's programme cycle runs again from every local midnight ----

def midnight(day):
    return int(datetime.combine(day, dtime()).timestamp())


def day_schedule(code, t):
    day = datetime.fromtimestamp(t).date()
    start, end, items, progs = midnight(day), midnight(day + timedelta(days=1)), [], EPG[code]['programmes']
    while start < end:
        title, desc, minutes = progs[len(items) % len(progs)]
        items.append((title, desc, start, min(start + minutes * 60, end)))
        start = items[-1][3]
    return items


def now_and_next(code, t):
    items = day_schedule(code, t)
    items += day_schedule(code, items[-1][3])
    i = next(i for i, item in enumerate(items) if item[2] <= t < item[3])
    return items[i], items[i + 1]


def channel_param(p):
    return unquote(str(p.get('channel', '')))


def epg_remote(p):
    codes = [v for k, v in parse_qsl(str(p.get('urlParameters', ''))) if k == 'list[]']
    answer, now = {'epg1': {}, 'start1': {}, 'start2': {}}, time.time()
    for code in codes:
        if code in EPG:
            title, _, start, stop = now_and_next(code, now)[0]
            answer['epg1'][code], answer['start1'][code], answer['start2'][code] = title, start, stop
    answer['empty'] = 'false' if answer['epg1'] else 'true'
    return answer


def epg_single(p):
    code = channel_param(p)
    if code not in EPG:
        return {}
    now, nxt = now_and_next(code, time.time())
    return {'epg1': now[0], 'epg2': nxt[0], 'start1': now[2], 'start2': now[3], 'stop2': nxt[3],
            'description': now[1]}


def epg_day(code, t, with_desc):
    items = day_schedule(code, t) if code in EPG else []
    answer = {'epg': [i[0] for i in items], 'start': [i[2] for i in items], 'stop': [i[3] for i in items]}
    if with_desc:
        answer['desc'] = [i[1] for i in items]
    return answer


# ---- billing ----

def check_mac(p):
    mac = str(p.get('mac', '')).strip().lower()
    return 'registered' if user_for(mac)['status'] == 'active' else 'unregistered'


def checkout(p):
    mac = str(p.get('mac', '')).strip().lower()
    if p.get('productId') != USERS['product']:
        return 'Purchase error: unknown product %s' % p.get('productId')
    if not str(p.get('purchaseToken') or '').strip():
        return 'Purchase error: missing purchase token'
    if not mac:
        return 'Purchase error: missing MAC address'
    with LOCK:
        STATE['registered'][mac] = {'orderId': p.get('orderId'), 'purchaseTime': p.get('purchaseTime'),
                                    'purchaseToken': p.get('purchaseToken')}
        save_state()
    return 'Purchase success: device %s activated' % mac


# ---- icons, streams, YouTube, VK ----

def png(code):
    rgb = hashlib.md5(code.encode()).digest()[:3]
    raw = b''.join(b'\x00' + rgb * 8 for _ in range(8))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 8, 8, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


TS_SEGMENT = (b'\x47\x1f\xff\x10' + b'\xff' * 184) * 7  # MPEG-TS null packets
ICON_DIRS = {'/icons/': 'icons', '/icons_hi/': 'iconsHi', '/icons/small/': 'iconsSmall',
             '/icons_hi/small_hi/': 'iconsSmallHi'}


def icon(path):
    folder, name = path.rsplit('/', 1)
    kind, code = ICON_DIRS.get(folder + '/'), name[:-4]
    if kind and (code in MEDIA['logos'] or kind in EPG.get(code, {}).get('icons', [])):
        return png(code)
    return None


def media_playlist(base, query):
    seg = MEDIA['segment']
    start = int(query['utc']) if query.get('utc', '').isdigit() else int(time.time()) - 3 * seg
    first = start // seg
    ext = 'vtt' if base.rsplit('/', 1)[-1].startswith('subs') else 'ts'
    lines = ['#EXTM3U', '#EXT-X-VERSION:3', '#EXT-X-TARGETDURATION:%d' % seg, '#EXT-X-MEDIA-SEQUENCE:%d' % first,
             '#EXT-X-PROGRAM-DATE-TIME:' + datetime.fromtimestamp(first * seg, timezone.utc).strftime('%Y-%m-%dT%H:%M:%SZ')]
    for n in range(first, first + 3):
        lines += ['#EXTINF:%d.0,' % seg, '%s/%d.%s' % (base.rsplit('/', 1)[-1], n, ext)]
    return '\n'.join(lines) + '\n'


def master_playlist(name, s):
    lines = ['#EXTM3U', '#EXT-X-VERSION:4']
    for lang in s['audio']:
        lines.append('#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",LANGUAGE="%s",NAME="%s",DEFAULT=%s,URI="%s/audio_%s.m3u8"'
                     % (lang, lang, 'YES' if lang == s['audio'][0] else 'NO', name, lang))
    for lang in s['subs']:
        lines.append('#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID="subs",LANGUAGE="%s",NAME="%s",URI="%s/subs_%s.m3u8"'
                     % (lang, lang, name, lang))
    lines += ['#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=%s,AUDIO="aud",SUBTITLES="subs"' % s['resolution'],
              '%s/%s.m3u8' % (name, s['resolution'].split('x')[1])]
    return '\n'.join(lines) + '\n'


def stream(path, query):
    """/live/<name>.m3u8 (a master when the stream has renditions), /live/<name>/<part>.m3u8, segments."""
    parts = path[len('/live/'):].split('/')
    s = MEDIA['streams'].get(parts[0].rsplit('.', 1)[0])
    if s is None:
        return None
    if path.endswith('.m3u8'):
        if len(parts) == 1 and 'audio' in s:
            return 'application/vnd.apple.mpegurl', master_playlist(parts[0][:-5], s)
        return 'application/vnd.apple.mpegurl', media_playlist(path[:-5], query)
    if path.endswith('.vtt'):
        return 'text/vtt', 'WEBVTT\n\n00:00.000 --> 00:05.000\nSubtitle %s\n' % parts[-1][:-4]
    if path.endswith('.ts'):
        return 'video/mp2t', TS_SEGMENT
    return None


def youtube_page(query):
    vid = query.get('v', '')
    yt = MEDIA['youtube']
    if vid in yt['live']:
        url = '%sapi/manifest/hls_variant/id/%s/index.m3u8' % (yt['manifestHost'], vid)
        player = '"videoDetails":{"videoId":"%s","title":"%s","isLive":true},"streamingData":{"hlsManifestUrl":"%s"}' % (
            vid, yt['live'][vid], url.replace('/', '\\/'))
    else:
        player = '"playabilityStatus":{"status":"ERROR","reason":"Video unavailable"}'
    return '<!DOCTYPE html><html><head><title>%s</title></head><body><script>var ytInitialPlayerResponse = {%s};</script></body></html>' % (
        yt['live'].get(vid, 'Video unavailable'), player)


def youtube_manifest(path, host):
    m = re.match(r'/api/manifest/hls_(variant|playlist)/id/([^/]+)/(?:itag/(\d+)/)?index\.m3u8$', path)
    if not m or m.group(2) not in MEDIA['youtube']['live']:
        return ('video/mp2t', TS_SEGMENT) if path.endswith('.ts') else None
    if m.group(1) == 'playlist':
        return 'application/vnd.apple.mpegurl', media_playlist(path[:-5], {})
    lines = ['#EXTM3U']
    for res in MEDIA['youtube']['resolutions']:
        height = res.split('x')[1]
        lines += ['#EXT-X-STREAM-INF:BANDWIDTH=%d,RESOLUTION=%s' % (int(height) * 4000, res),
                  'https://%s/api/manifest/hls_playlist/id/%s/itag/%s/index.m3u8' % (host, m.group(2), height)]
    return 'application/vnd.apple.mpegurl', '\n'.join(lines) + '\n'


def vk_video(query):
    tokens = {user_for(mac).get('vkToken') for mac in list(USERS['users']) + list(STATE['registered'])} - {None, ''}
    if query.get('access_token') not in tokens:
        return {'error': {'error_code': 5, 'error_msg': 'User authorization failed'}}
    items = []
    for vid in query.get('videos', '').split(','):
        v = MEDIA['vk']['videos'].get(vid)
        if v:
            owner, num = vid.rsplit('_', 1)
            items.append({'id': int(num), 'owner_id': int(owner), 'title': v['title'], 'files': {'hls': v['hls']}})
    return {'response': {'count': len(items), 'items': items}}


# ---- HTTP ----

JSON_ROUTES = {
    '/common/go_android_local.php': config,
    '/common/scripts/post_data_local_fs.php': channel_data,
    '/common/scripts/get_epg_remote.php': epg_remote,
    '/common/scripts/get_single_local.php': epg_single,
    '/common/scripts/get_prog_local.php': lambda p: epg_day(channel_param(p), time.time(), False),
    '/common/scripts/get_archive_update.php': lambda p: epg_day(channel_param(p), float(p.get('day') or time.time()), True),
    '/method/video.get': vk_video,
}
TEXT_ROUTES = {'/scripts/process_upload.php': process_upload,
               '/billing/android/check_mac.php': check_mac, '/billing/android/checkout.php': checkout}


class Handler(BaseHTTPRequestHandler):
    server_version = 'StubServer/1.0'

    def log_message(self, fmt, *args):
        log('%s %s' % (self.headers.get('Host', '-') if hasattr(self, 'headers') else '-', fmt % args))

    def answer(self, code, ctype, body):
        body = body.encode('utf-8') if isinstance(body, str) else body
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self):
        url = urlsplit(self.path)
        path, query = url.path, dict(parse_qsl(url.query))
        params = dict(query)
        length = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(length).decode('utf-8', 'replace') if length else ''
        if body:
            log('  body %s' % body[:400])
            try:
                data = json.loads(body)
                params.update(data if isinstance(data, dict) else {})
            except ValueError:
                params.update(parse_qsl(body))
        if path.startswith(('/live/', '/vod/', '/api/manifest/')):
            line = 'stream %s %s User-Agent: %s' % (self.command, self.path, self.headers.get('User-Agent', ''))
            print('[stub-server] ' + line, flush=True)
            log(line)
        if path in JSON_ROUTES:
            return self.answer(200, 'application/json', json.dumps(JSON_ROUTES[path](params)))
        if path in TEXT_ROUTES:
            return self.answer(200, 'text/plain', TEXT_ROUTES[path](params))
        result = None
        if path == '/watch':
            result = 'text/html; charset=utf-8', youtube_page(query)
        elif path.startswith('/api/manifest/'):
            result = youtube_manifest(path, self.headers.get('Host', 'localhost').split(':')[0])
        elif path.endswith('.png') and path.startswith('/icons'):
            data = icon(path)
            result = data and ('image/png', data)
        elif path.startswith('/playlists/') and '..' not in path:
            file = os.path.join(HERE, 'data', 'playlists', os.path.basename(path))
            if os.path.isfile(file):
                with open(file, 'rb') as f:
                    result = 'audio/x-mpegurl', f.read()
        elif path.startswith('/live/'):
            result = stream(path, query)
        elif path.startswith('/vod/') and path.rsplit('/', 1)[-1].rsplit('.', 1)[0] in MEDIA['vod']:
            result = 'video/mp4', struct.pack('>I', 24) + b'ftypisom' + b'\x00\x00\x02\x00isomiso2'
        if result:
            return self.answer(200, *result)
        self.answer(404, 'text/plain', 'Not found: %s\n' % path)

    do_GET = do_POST = handle_any


def main():
    plain = ThreadingHTTPServer(('127.0.0.1', 80), Handler)
    tls = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(STATE_DIR, 'cert.pem'), os.path.join(STATE_DIR, 'key.pem'))
    tls.socket = context.wrap_socket(tls.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=plain.serve_forever, daemon=True).start()
    log('stub server listening on 127.0.0.1:80 and :443')
    tls.serve_forever()


if __name__ == '__main__':
    main()
