// Stand-in for the chat server, which can't be had here: socket.io 1.x on port 8888 speaking the
// chat client's protocol, and HTTP on port 80 for photo upload and the stored photos. Sessions,
// messages, voice notes and claimed coupons live in memory; photos in a temporary folder.
'use strict';
const fs = require('fs');
const http = require('http');
const os = require('os');
const path = require('path');
const crypto = require('crypto');
const busboy = require('busboy');
const { Jimp } = require('jimp');

const HOST = '127.0.0.1';
const PHOTO_URL = 'http://doc.chat-service.example/upload/';
const uploads = fs.mkdtempSync(path.join(os.tmpdir(), 'chat-upload-'));
const sessions = {}; // by the owner's uid
let lastId = 0;
const voice = {};    // bytes by message uuid
const claimed = {};  // coupon message uuids

const io = require('socket.io')();
io.on('connection', (socket) => {
  let session = null;
  let staff = false;

  function login(found, serving, ack) {
    session = found;
    socket.join('s' + found.id);
    ack(found.id, serving ? 1 : 0);
  }

  socket.on('user', (params, ack) => {
    if (!params || !params.uid) return ack(0);
    const uid = String(params.uid);
    login(sessions[uid] || (sessions[uid] = { id: ++lastId, server: null, messages: [] }), true, ack);
  });

  socket.on('tel', (params, ack) => {
    const found = params && sessions[String(params.uid)];
    if (!found || !params.tid) return ack(0);
    if (found.server === null) found.server = String(params.tid);
    staff = true;
    login(found, found.server === String(params.tid), ack);
  });

  // each message: [uuid, content, attribute] then the ack
  for (const type of ['T', 'P', 'A', 'M']) {
    socket.on(type, (uuid, c, a, ack) => {
      if (typeof a === 'function') [ack, a] = [a, undefined];
      if (!session) return;
      const msg = { i: uuid, t: Math.floor(Date.now() / 1000), m: type, v: staff ? 1 : 0, c: c, a: a };
      if (type === 'A') {
        voice[uuid] = a;
        msg.c = '';
        msg.a = c;
      }
      session.messages.push(msg);
      if (ack) ack();
      socket.broadcast.to('s' + session.id).emit(type, { i: msg.i, t: msg.t, c: msg.c, a: msg.a });
    });
  }

  socket.on('LST', (info, ack) => {
    const start = (info && info.s) || 0;
    const list = session ? session.messages.slice().reverse().slice(start, start + 10) : [];
    ack({ l: list });
  });
  socket.on('C', (uuid, ack) => ack(voice[uuid] || null));
  socket.on('GETC', (uuid, ack) => ack(claimed[uuid] ? '1' : '0'));
  socket.on('SETC', (uuid, value, ack) => {
    if (value === '1') claimed[uuid] = true;
    if (typeof ack === 'function') ack();
  });
});
io.listen(http.createServer().listen(8888, HOST));

function answer(res, status, type, body) {
  res.writeHead(status, { 'Content-Type': type });
  res.end(body);
}

function upload(req, res) {
  let photo = null;
  let written = Promise.resolve();
  let thumb = '120x76';
  const form = busboy({ headers: req.headers });
  form.on('file', (name, stream, info) => {
    if (name !== 'photo') return stream.resume();
    const ext = path.extname(info.filename) || '.jpg';
    photo = crypto.randomBytes(8).toString('hex') + ext;
    const out = stream.pipe(fs.createWriteStream(path.join(uploads, photo)));
    written = new Promise((resolve) => out.on('finish', resolve));
  });
  form.on('field', (name, value) => { if (name === 'thumb') thumb = value; });
  form.on('close', async () => {
    if (!photo) return answer(res, 200, 'application/json', JSON.stringify({ code: 0 }));
    try {
      await written;
      const [w, h] = thumb.split('x').map(Number);
      const image = await Jimp.read(path.join(uploads, photo));
      image.resize({ w: Math.max(w, 1), h: Math.max(h, 1) });
      const small = path.basename(photo, path.extname(photo)) + '_thumb.png';
      await image.write(path.join(uploads, small));
      answer(res, 200, 'application/json', JSON.stringify({ code: 1, result: [{ img: '/upload/' + photo, thumb: PHOTO_URL + small }] }));
    } catch (e) {
      answer(res, 200, 'application/json', JSON.stringify({ code: 0 }));
    }
  });
  req.pipe(form);
}

http.createServer((req, res) => {
  if (req.method === 'POST' && req.url === '/tools/uploadphoto') return upload(req, res);
  const name = req.url.startsWith('/upload/') ? path.basename(req.url) : null;
  const file = name && path.join(uploads, name);
  if (!file || !fs.existsSync(file)) return answer(res, 404, 'text/plain', 'not found');
  const types = { '.png': 'image/png', '.gif': 'image/gif' };
  answer(res, 200, types[path.extname(file).toLowerCase()] || 'image/jpeg', fs.readFileSync(file));
}).listen(80, HOST);
