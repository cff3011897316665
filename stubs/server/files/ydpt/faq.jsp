<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><meta name="viewport" content="width=device-width"><title>常见问题</title></head>
<body>
<h3>常见问题</h3>
<p><b>1. 刷卡签到提示"没有找到对应的任务"？</b><br>请从任务签到列表中选择任务后再刷卡，并确认标签与电梯注册代码一致。</p>
<p><b>2. 签到提示时间偏差？</b><br>请将手机时间设置为自动同步网络时间，偏差需在5分钟以内。</p>
<p><b>3. 报告模板无法打开？</b><br>在任务详情中点击"模板刷新"重新下载模板。</p>
<p><b>4. 报告上传失败？</b><br>请检查网络并确认已完成维保人员签名后重试。</p>
</body>
</html>
