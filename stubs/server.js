// Stand-in for the TimePair server, which can't be had here: /v1/sync and /v1/connection as
// app.timepair.Contacts calls them, kept in memory. Listens on 127.0.0.1 at the port given
// (0 or none: a free one) and prints the port it took. Usage: node stubs/server.js [port]
const http = require('http');

const tokens = new Map(); // installation id -> the first token it came with
const members = new Map(); // installation id -> {nickname, zone}, once synced
const asked = new Set(); // "from to": from asked to connect to to

function connections(id) {
  const pairs = [...asked].map((pair) => pair.split(' ')).filter((pair) => pair.includes(id));
  return [...new Set(pairs.map(([from, to]) => (from === id ? to : from)))].map((peer) => {
    const accepted = asked.has(`${id} ${peer}`) && asked.has(`${peer} ${id}`);
    const member = members.get(peer);
    return {id: peer, nickname: member.nickname, accepted: accepted ? 1 : 0, zone: accepted ? member.zone : null};
  });
}

function answer(request, text) {
  const path = request.url;
  if (request.method !== 'POST' || (path !== '/v1/sync' && path !== '/v1/connection')) return [404, 'not found'];
  const id = request.headers['x-timepair-id'];
  const bearer = /^Bearer (.+)$/.exec(request.headers.authorization || '');
  if (!id || !bearer) return [401, 'id and token required'];
  if (!tokens.has(id)) tokens.set(id, bearer[1]);
  if (tokens.get(id) !== bearer[1]) return [401, 'another token is bound to this id'];
  let body;
  try {
    body = JSON.parse(text);
  } catch (error) {
    return [400, 'bad JSON'];
  }
  const fields = path === '/v1/sync' ? ['nickname', 'zone'] : ['action', 'peer'];
  if (!body || fields.some((field) => typeof body[field] !== 'string')) return [400, `${fields.join(' and ')} required`];
  if (path === '/v1/sync') {
    members.set(id, {nickname: body.nickname, zone: body.zone});
    return [200, {connections: connections(id)}];
  }
  if (body.action !== 'connect') return [400, 'unknown action'];
  if (!members.has(id)) return [403, 'sync first'];
  if (!members.has(body.peer)) return [404, 'unknown peer'];
  asked.add(`${id} ${body.peer}`);
  return [200, {}];
}

const server = http.createServer((request, response) => {
  const chunks = [];
  request.on('data', (chunk) => chunks.push(chunk));
  request.on('end', () => {
    const [status, body] = answer(request, Buffer.concat(chunks).toString('utf8'));
    response.writeHead(status, {'Content-Type': 'application/json'});
    response.end(JSON.stringify(typeof body === 'string' ? {error: body} : body));
  });
});
server.listen(Number(process.argv[2] || 0), '127.0.0.1', () => console.log(server.address().port));
