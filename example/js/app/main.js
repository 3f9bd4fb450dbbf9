app.start = function ()
{
    return app.greet({ "hello": "Hello" });
};
