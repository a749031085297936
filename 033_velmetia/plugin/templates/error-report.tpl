Summary: {{summary}}

Description:
{{description}}
