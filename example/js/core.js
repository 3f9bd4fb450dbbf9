var app = app || {};
// Shows a greeting from the Strings dictionary.
app.greet = function (strings)
{
    var greetingText = strings["hello"];
    return greetingText;
};
