-- Site script for the stub video site: the page http://api.videobox.example/page/<id>.html has one
-- stream per definition in params.defs, at http://api.videobox.example/media/<id>/<code>.mp4.
-- Without a page url (the carousel) the id is params.vid.
local url, params = ...
local id = url and string.match(url, "/page/([%w_]+)%.html$") or params.vid
if not id then
	return { error = "no video id" }
end
local streams = {}
for i, def in ipairs(params.defs) do
	streams[i] = { url = "http://api.videobox.example/media/" .. id .. "/" .. def.code .. ".mp4", format = def.name }
end
return { streams = streams }
