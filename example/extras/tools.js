app.tools = { version: 1 };
