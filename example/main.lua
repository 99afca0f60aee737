-- A script such as a user of the plug-ins writes: it uses each of their functions and prints what
-- comes back, and the events that it receives. Run it from the project's folder (see README.md).
local tsnative = require "plugin.tsnative"
local tssip = require "plugin.tssip"

local here = os.getenv("PWD")
local sound = here .. "/example/sound.wav"

local function printEvent(event)
  local fields = {}
  for key, value in pairs(event) do
    fields[#fields + 1] = key .. "=" .. tostring(value)
  end
  table.sort(fields)
  print("event:", table.concat(fields, " "))
end

-- plugin.tsnative: recording and playing audio
Runtime:addEventListener("tsaudiomulti-native-recording-finish", printEvent)
Runtime:addEventListener("tsaudiomulti-native-playing-finish", printEvent)
tsnative.init(printEvent)

print("durationOfFile", tsnative.durationOfFile(sound))
print("durationOfFile (missing)", tsnative.durationOfFile(here .. "/example/missing.wav"))
print("startRecord", tsnative.startRecord(here .. "/target/recording.m4a", 44100, 1, 64000))
print("startRecord (again)", tsnative.startRecord(here .. "/target/recording.m4a"))
print("stopRecord", tsnative.stopRecord())

local status, player = tsnative.startPlay(sound)
print("startPlay", status, player)
print("isPlaying", tsnative.isPlaying(player))
print("pausePlay", tsnative.pausePlay(player))
print("isPlaying (paused)", tsnative.isPlaying(player))
print("resumePlay", tsnative.resumePlay(player))
print("seekToPlay", tsnative.seekToPlay(player, 1.5))
print("currentTimeOfPlay", tsnative.currentTimeOfPlay(player))

local status2, player2 = tsnative.startPlay(sound)
print("startPlay", status2, player2)
print("stopPlay", tsnative.stopPlay(player2))
print("stopPlay (unknown)", tsnative.stopPlay("player:99"))

print("copyFile", tsnative.copyFile("file://" .. sound, here .. "/target/copy.wav"))

-- plugin.tssip: a SIP call, hung up once it is answered
tssip.init(function(event)
  printEvent(event)
  if event.name == "sip_on_call_state" and event.statusText == "ready" then
    tssip.hangup()
  end
end)
tssip.call()
tssip.call("sip:service@127.0.0.1:5070")
tssip.show("talk")
