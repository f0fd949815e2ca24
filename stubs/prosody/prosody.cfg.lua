-- Stand-in configuration (stubs/): Debian's prosody as the XMPP server of the tests and tries, on
-- 127.0.0.1 only. start.sh sets PROSODY_DATA (data, log and pid folder), PROSODY_PLUGINS (this
-- folder) and PROSODY_USERS (the bare JIDs it registers).
-- Features the client uses: roster, presence, vCard (vcard-temp, kept as sent, with the client's
-- own fields), private storage, ping, MUC with unique room names (XEP-0307) and the
-- muc#maxhistoryfetch field (and the room-created status where Smack 3.2.1 reads it), a pubsub service where the users keep their address book, status
-- text and My Room bridge nodes (created on first publish or subscribe), and chats delivered to
-- sessions whose priority (the client's status code) is negative (mod_negative_priority).

run_as_root = true
data_path = ENV_PROSODY_DATA
pidfile = ENV_PROSODY_DATA .. "/prosody.pid"
certificates = ENV_PROSODY_DATA .. "/certs"
plugin_paths = { ENV_PROSODY_PLUGINS }
log = { info = ENV_PROSODY_DATA .. "/prosody.log"; error = ENV_PROSODY_DATA .. "/prosody.err" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"

modules_enabled = {
	"roster"; "saslauth"; "disco"; "private"; "vcard"; "ping"; "time"; "version";
	"posix"; "presence"; "message"; "iq"; "offline"; "negative_priority";
}
modules_disabled = { "s2s"; "tls"; "http"; "bosh"; "websocket"; "pep"; "vcard_legacy" }

local users = {}
for jid in (ENV_PROSODY_USERS or ""):gmatch("%S+") do users[#users + 1] = jid end

VirtualHost "localhost"
	modules_enabled = { "muc_created_status_last" }

Component "conference.localhost" "muc"
	modules_enabled = { "muc_unique"; "muc_maxhistoryfetch" }
	restrict_room_creation = false

-- Users are pubsub admins (owner affiliation), so they may create and publish their nodes.
Component "pubsub.localhost" "pubsub"
	admins = users
	autocreate_on_publish = true
	autocreate_on_subscribe = true
