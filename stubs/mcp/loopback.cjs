// Preloaded with `node --require` in front of @modelcontextprotocol/server-everything, whose
// HTTP server listens on every interface: a listen(port, ...) without a host is bound to
// 127.0.0.1 instead, so the MCP stand-in is reachable on loopback only.
const net = require("net");
const listen = net.Server.prototype.listen;
net.Server.prototype.listen = function (port, ...rest) {
  if (typeof port === "number" || (typeof port === "string" && /^\d+$/.test(port))) {
    if (typeof rest[0] !== "string") return listen.call(this, Number(port), "127.0.0.1", ...rest);
  }
  return listen.call(this, port, ...rest);
};
