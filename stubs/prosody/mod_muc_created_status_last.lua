-- Stand-in module (stubs/): the client's Smack 3.2.1 keeps only the last status code of a MUC
-- presence, and takes a room as created only when that code is 201, while prosody puts 110
-- (self-presence) after 201. In presences to local users that carry 201, this moves 201 last.

module:hook("presence/full", function(event)
	local x = event.stanza:get_child("x", "http://jabber.org/protocol/muc#user");
	if not x then return; end
	local created;
	x:maptags(function(tag)
		if tag.name == "status" and tag.attr.code == "201" then
			created = tag;
			return nil;
		end
		return tag;
	end);
	if created then
		x:add_direct_child(created);
	end
end, 1000);
