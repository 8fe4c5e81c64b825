<html>Home</html>
