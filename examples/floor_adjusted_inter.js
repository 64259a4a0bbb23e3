const mode = "floorAdjusted";
// Picks the ad unit with the highest eCPM that has not gone unfilled in this session.
function decide(params) {
  var unfilled = {};
  var rows = params.requestHistory[String(params.sessionNumber)] || [];
  rows.forEach(function (row) {
    if (row.responseFilled === false) unfilled[row.requestAdUnitKey] = true;
  });
  var candidates = Object.keys(params.adUnitEcpmMap)
    .filter(function (key) { return !unfilled[key]; })
    .sort(function (a, b) { return params.adUnitEcpmMap[b] - params.adUnitEcpmMap[a]; });
  if (candidates.length === 0) return null;
  var cpm = params.adUnitEcpmMap[candidates[0]];
  return { adUnit: candidates[0], calculatedCPM: cpm * (params.userTierForGeo === "T1" ? 1.2 : 1.0), adUnitCPM: cpm };
}
