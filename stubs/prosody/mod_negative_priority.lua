-- Stand-in module (stubs/): the client sends its status code as its presence priority, negative for
-- online (-10), idle (-20) and away (-30), and still expects the chats sent to its bare JID. Stock
-- prosody, as RFC 6121 says, leaves sessions of negative priority out of that delivery; this module
-- delivers a chat or normal message to the user's available sessions when all have a negative one.
local bare_sessions = prosody.bare_sessions;

module:hook("message/bare", function(event)
	local stanza = event.stanza;
	local t = stanza.attr.type;
	if t == "error" or t == "groupchat" or t == "headline" then return; end
	local user = bare_sessions[stanza.attr.to];
	if not user or user.top_resources then return; end
	local sent;
	for _, session in pairs(user.sessions) do
		if session.presence then
			session.send(stanza);
			sent = true;
		end
	end
	return sent;
end, 1);
