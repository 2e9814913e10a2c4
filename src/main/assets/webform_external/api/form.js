/* Input form page helpers: the page talks to the app through the "Android" bridge. */
var _milerio_field = null;

function milerioScan(fieldId) {
  _milerio_field = fieldId;
  Android.scanBarcode(fieldId, "");
}

function milerioImage(fieldId) {
  Android.showFileChooser(fieldId, "image/*", "");
}

function _milerio_GetState() {
  var data = {};
  var elements = document.getElementsByTagName("input");
  for (var i = 0; i < elements.length; i++) {
    var e = elements[i];
    if (!e.name || ((e.type == "checkbox" || e.type == "radio") && !e.checked)) continue;
    data[e.name] = e.value;
  }
  return JSON.stringify(data);
}

function milerioSubmit() {
  var state = _milerio_GetState(), data = JSON.parse(state), values = [];
  for (var name in data) if (data[name]) values.push(data[name]);
  Android.submit(state, values.join(", "), "");
}

function _milerio_RestoreState(state) {
  var data = JSON.parse(state);
  for (var name in data) {
    var e = document.getElementById(name);
    if (e) e.value = data[name];
  }
}

function _milerio_InitForm() {
  var elements = document.getElementsByTagName("input");
  for (var i = 0; i < elements.length; i++) {
    elements[i].value = elements[i].defaultValue;
  }
}

/* One row of buttons that call the bridge's actions. */
function _milerio_OnLoad() {
  if (document.getElementById("_milerio_actions")) return;
  var row = document.createElement("div");
  row.id = "_milerio_actions";
  var actions = [["Settings", "settings"], ["Forms", "formManager"], ["New form", "formEditor"]];
  actions.forEach(function(a) {
    var button = document.createElement("button");
    button.type = "button";
    button.textContent = a[0];
    button.onclick = function() { Android.performAction(a[1]); };
    row.appendChild(button);
  });
  document.body.appendChild(row);
}

function _milerio_OnScanResult(fieldId, value, info, imagePath) {
  var e = document.getElementById(fieldId || _milerio_field);
  if (e) e.value = value;
}

function _milerio_OnImageResult(fieldId, dataUrl) {
  var e = document.getElementById(fieldId);
  if (e) e.value = dataUrl;
}

function _milerio_OnLocationUpdate(fieldId, latitude, longitude) {
  var e = document.getElementById(fieldId);
  if (e) e.value = latitude + "," + longitude;
}
