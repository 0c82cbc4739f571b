// The demo: each call of the modules in turn. Lines with a dot call a module or a created view
// as a script would; the other lines are verbs for what the phone's user and hardware do.
// Starting the modules copied the fonts asc24 and hzk24 into the external files dir.

// paths
TiEseeCloud.getExternalFilesDir()
TiEseeCloud.getSDCarePath()

// QR codes; the scanner takes QR and Code 128 codes, and passes over others
TiEseeCloud.addEventListener("CreateBarcode")
TiEseeCloud.addEventListener("ScanBarcode")
TiEseeCloud.createBarcode("hello from the demo")
TiEseeCloud.scanBarcode({"barHint": "Point the camera at a code", "barSize": 18})
launch()
save("screen", "target/scanner.png")
frame("example/frames/ean13.png")
frame("example/frames/qr.png")
TiEseeCloud.scanBarcode({"barHint": "Once more", "barSize": 18})
launch()
frame("example/frames/code128.png")

// the connected network's name, then with Wi-Fi off
wifiState({"state": "CONNECTED", "SSID": "HomeNet", "networkId": 1})
TiEseeCloud.getSSID()
wifiState({"enabled": false})
TiEseeCloud.getSSID()
wifiState({"enabled": true})

// a camera on loopback (TCP and UDP port 10008, SmartLink on UDP 10009)
device({"id": "CAM1000", "name": "IPC-2MP", "channels": 4, "user": "admin", "password": "1234"})
TiEseeCloud.addEventListener("postMessage")
TiEseeCloud.postMessage(["who is there", "127.0.0.1", "10008"])
wait(2500)
TiEseeCloud.addEventListener("smartLinkCallBack")
TiEseeCloud.startSmartLink({"smartLinkMsg": "ssid=HomeNet;pwd=secret", "smartLinkTime": 60})
wait(700)
TiEseeCloud.endSmartLink()
wait(300)
TiEseeCloud.addEventListener("checkDevStatecallback")
TiEseeCloud.addEventListener("reqInfoCallback")
TiEseeCloud.setBundleid("com.example.viewer")
TiEseeCloud.checkDevState({"devId": "", "devIp": "127.0.0.1", "port": 10008, "user": "admin", "pwd": "wrong", "verify": "", "markingCode": 1})
wait(500)
TiEseeCloud.checkDevState({"devId": "CAM1000", "devIp": "", "port": 0, "user": "admin", "pwd": "1234", "verify": "", "markingCode": 2})
wait(1500)
TiEseeCloud.sendMessage({"message": "{\"cmd\": \"getInfo\"}", "markingCode": 2})
wait(500)
TiEseeCloud.pullAlarmmsg({"type": 1, "window": 2, "ticket": 1700000000000, "channel": 0})
wait(500)
TiEseeCloud.closeDevState({"markingCode": 2})
wait(300)
TiEseeCloud.addEventListener("lanSearchAllDev")
TiEseeCloud.lanSearchAllDev()
wait(1500)

// files
TiEseeCloud.mkdir({"dir": "target/demo-dir"})
TiEseeCloud.createNewFile({"fileName": "target/demo-dir/a.txt"})
TiEseeCloud.createNewFile({"fileName": "target/demo-dir/a.txt"})
TiEseeCloud.scanFile({"fileScan": "target/demo-dir/a.txt"})
TiEseeCloud.moveFile({"fileName": "target/demo-dir/a.txt", "moveName": "target/demo-dir/b.txt"})

// time zone, in seconds
TiEseeCloud.getTimeZoneAndDstOffset()
TiEseeCloud.getTimeZoneOffset()
TiEseeCloud.getDstOffset(1700000000)

// the TimeSlider view
slider = TiEseeCloud.createTimeSlider({"dateTimeFontSize": 14, "mainZoneHeight": 24, "dateTimeColor": [33, 33, 33], "mainZoneColor": [76, 175, 80], "timeLineColor": [120, 120, 120]})
slider.addEventListener("timeSliderTouchBegin")
slider.addEventListener("timeSliderTouchEnd")
slider.setRecordDate({"newTime": 1700000000})
slider.drawExistRecordPart({"searchResult": [{"fromTime": 1699998800, "toTime": 1699999700}, {"fromTime": 1700000300, "toTime": 1700001200}]})
save("slider", "target/timeslider.png")
drag("slider", 200, 100)
slider.changeTimeSliderTime({"newTime": 1700003600})
slider.reset()

// the VrTimeBar view
bar = TiEseeCloud.createVrTimeBar({"textColor": [33, 33, 33], "backColor": [236, 239, 241], "lineColor": [120, 120, 120], "recordColor": [255, 152, 0], "trigonColor": [229, 57, 53], "timeBarHeight": 90, "playButtonWidth": 48, "playButtonHeight": 48, "timeFormat": "HH:mm:ss"})
bar.addEventListener("labelClick")
bar.addEventListener("playButton")
bar.addEventListener("timeSliderTouchEnd")
bar.setRecordDate({"currentDate": 1700000000})
bar.drawExistRecordPart({"searchResult": [{"fromTime": 1699998800, "toTime": 1699999700}, {"fromTime": 1700000300, "toTime": 1700001200}]})
bar.showLoading()
save("bar", "target/vrtimebar.png")
bar.hideLoading()
bar.setTimeFormat("yyyy/MM/dd HH:mm")
bar.setRecordDate({"currentDate": 1700003600})
bar.setPlayButtonBackImg("play_button_pressed")
tap("bar", "labelview")
tap("bar", "imageButton1")
drag("bar", 100, 250)
bar.reset()

// volume
VolumeControl.example()
VolumeControl.exampleProp
VolumeControl.exampleProp = "changed"
volume()
VolumeControl.setVolumeControl({"index": 1})
volume()
VolumeControl.setVolumeControl({"index": -1})
volume()

// Wi-Fi
WifiScan.addEventListener("getWifiListCallBack")
WifiScan.addEventListener("connectWificallback")
WifiScan.addEventListener("disConnectWifiCallBack")
WifiScan.startGetWifiList()
wifiScan([{"SSID": "HomeNet", "capabilities": "[WPA2-PSK-CCMP][ESS]", "level": -50, "frequency": 2437}, {"SSID": "Cafe", "capabilities": "[ESS]", "level": -75, "frequency": 5180}])
// a call without a password throws, and no network is added
WifiScan.connectWifi({"name": "Cafe"})
WifiScan.connectWifi({"name": "HomeNet", "password": "secret"})
// the phone numbers the networks that an app adds from 0: HomeNet got 0
wifiState({"state": "DISCONNECTED"})
wifiState({"state": "CONNECTED", "SSID": "HomeNet", "networkId": 0})
WifiScan.disConnectWifi()
wifiState({"state": "DISCONNECTED"})
WifiScan.endGetWifiList()
WifiScan.pushToWIFIList()
launch()
WifiScan.allowScanPage()
launch()
