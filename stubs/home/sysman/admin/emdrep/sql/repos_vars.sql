-- Stand-in for the repository variables of the home (SQL*Plus DEFINE lines), read by the
-- out-of-box jobs script; the assistant sets the e-mail settings.
DEFINE EMAIL_ADDRESS = ''
DEFINE MAIL_SERVER_NAME = ''
DEFINE MAIL_SERVER_SENDER_NAME = ''
DEFINE MAIL_SERVER_SENDER_ADDR = ''
