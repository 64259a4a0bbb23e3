const mode = "dynamic";
// The floor ad units mediation must not serve on its own, and the one without a floor.
function getAdUnits() {
  return { floorAdUnits: ["rv-floor-high", "rv-floor-low"], noFloorAdUnit: "rv-main" };
}
// The floor of an ad unit: lower once it has gone unfilled in this session.
function decide(params) {
  var rows = params.requestHistory[String(params.sessionNumber)] || [];
  var misses = rows.filter(function (row) { return row.responseFilled === false; }).length;
  return { adUnitCPM: Math.max(0.5, 4.0 - misses) };
}
