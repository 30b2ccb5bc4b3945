-- A carousel script that takes too long: it spins for two seconds before answering like
-- shortvideo.lua.
local url, params = ...
local start = os.clock()
while os.clock() - start < 2 do end
return { streams = { { url = "http://api.videobox.example/media/" .. params.vid .. "/hd.mp4", format = "高清" } } }
