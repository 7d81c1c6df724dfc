// The event handler: an event's flow is the config's "__default_flow__" of that event.
function get_current_flow_android(id) {
  var input = JSON.parse(Android.getInputParams(id))[0];
  var event = input.config.events && input.config.events[input.event.name];
  var flow = event && event.flows && event.flows.__default_flow__;
  Android.onResult(id, JSON.stringify(flow ? {output: flow} : {}));
}
function on_state_change_android(id) {
  Android.onResult(id, "{}");
}
