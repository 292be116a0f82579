# Stand-in for the assistant's database utility script, which runs a statement on a database:
#   perl emca_db_util.pl <home> <sid> <user> <role> <statement> <n> <bind name>...
# Standard input: "DB_PWD=<password>", then n lines "<name>=<value>" giving the values of the bind
# names (the statement's ? in order). It runs the statement on the stand-in database
# <home>/dbs/<sid>.db (format: dbs/README): it fails as the database would when the file is
# missing (ORA-01034), the user or password is wrong (ORA-01017), a bind value is missing or a
# fail line matches the statement, and otherwise appends the logon and the statement (binds as ?)
# to the database's log <home>/dbs/<sid>.log. The call is logged to <home>/stub.log.
use strict;

my ($home, $sid, $user, $role, $sql, $n, @binds) = @ARGV;
open(my $log, '>>', "$home/stub.log") or die "$home/stub.log: $!\n";
print $log "emca_db_util.pl @ARGV\n";
close($log);

my %in;
for (0 .. $n)
{
  my $line = <STDIN> // last;
  chomp($line);
  $in{$1} = $2 if $line =~ /^([^=]*)=(.*)$/;
}
sub fail { print "$_[0]\n"; exit 1; }

# The text as the database stand-in compares it: lower case, blanks collapsed, none around
# = ( ) , ; and no trailing ;
sub norm
{
  my $s = lc(join(' ', split(' ', shift)));
  $s =~ s/ ?([=(),;]) ?/$1/g;
  $s =~ s/[ ;]+$//;
  return $s;
}

my $db = "$home/dbs/$sid.db";
open(my $f, '<', $db) or fail("ORA-01034: ORACLE not available");
my @lines = <$f>;
close($f);
my $pwd = $in{DB_PWD} // '';
my $sysdba = uc($role) eq 'SYSDBA';
fail("ORA-01031: insufficient privileges") if $sysdba && uc($user) ne 'SYS';
fail("ORA-01017: invalid username/password; logon denied")
  unless ($sysdba && $pwd eq '' && grep { /^\s*os_auth\s+on\s*$/i } @lines)
      || grep { /^\s*user\s+(\S+)\s+(\S+)/ && uc($1) eq uc($user) && $2 eq $pwd } @lines;
exists $in{$_} or fail("SP2-0552: Bind variable \"$_\" not declared.") for @binds;
for (@lines)
{
  next unless /^\s*fail\s+(.*?)=>\s*(.*?)\s*$/;
  fail($2) if norm($1) ne '' && index(norm($sql), norm($1)) >= 0;
}
open(my $out, '>>', "$home/dbs/$sid.log") or fail("$home/dbs/$sid.log: $!");
print $out "connect $user" . ($sysdba ? " as sysdba" : "") . "\n";
print $out join(' ', split(' ', $sql)), "\n";
close($out);
