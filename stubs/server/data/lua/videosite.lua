-- Finds the stream of a videosite page: play/<id>.html plays from media/<show>/<id>.<urlType>.
local url, params = ...
local show, ep = string.match(url or "", "play/(%w+)%-(%d+)%.html")
if not show then
  return { error = "page not understood" }
end
return {
  streams = { { url = "http://api.videobox.example/lua/" .. show .. "/ep" .. ep .. "." .. params.urlType, format = "高清" } },
  urlType = params.urlType
}
