-- Stand-in module (stubs/): the room configuration field muc#maxhistoryfetch that the client
-- sets when it creates a room (stock prosody names it muc#roomconfig_historylength). Its value
-- becomes the number of messages the room keeps and sends to those who join.

module:hook("muc-config-form", function(event)
	table.insert(event.form, {
		name = "muc#maxhistoryfetch";
		type = "text-single";
		label = "Maximum number of history messages fetched on join";
		value = tostring(event.room._data.history_length or 20);
	});
end, 70-6);

module:hook("muc-config-submitted/muc#maxhistoryfetch", function(event)
	local length = tonumber(event.value);
	if length and length >= 0 and length ~= event.room._data.history_length then
		event.room._data.history_length = length;
		event.status_codes["104"] = true;
	end
end);
