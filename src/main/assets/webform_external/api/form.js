/* Input form page helpers: the page talks to the app through the "Android" bridge. */
var _milerio_field = null;

function milerioScan(fieldId) {
  _milerio_field = fieldId;
  Android.scanBarcode(fieldId);
}

function milerioSubmit(formId) {
  var data = {};
  var elements = document.getElementById(formId).elements;
  for (var i = 0; i < elements.length; i++) {
    var e = elements[i];
    if (!e.name || ((e.type == "checkbox" || e.type == "radio") && !e.checked)) continue;
    data[e.name] = e.value;
  }
  Android.submit(JSON.stringify(data));
}

function _milerio_OnScanResult(fieldId, value) {
  var e = document.getElementById(fieldId || _milerio_field);
  if (e) e.value = value;
}
