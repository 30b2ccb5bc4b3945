-- Short-video script for the carousel: the stream of video params.vid at
-- http://api.videobox.example/media/<vid>/hd.mp4. Without a vid it raises an error.
local url, params = ...
return { streams = { { url = "http://api.videobox.example/media/" .. params.vid .. "/hd.mp4", format = "高清" } } }
