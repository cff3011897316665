<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width"><title>服务支持</title></head>
<body>
<h3>服务支持</h3>
<p>工作时间：周一至周五 9:00-17:30</p>
<p>服务电话：<a href="tel:085100000000">0851-00000000</a></p>
<p>服务邮箱：support@example.com</p>
</body>
</html>
