# Stand-in for the agent's target deploy script:
#   perl target_deploy.pl [-v vip] [-l listener -t listenerTarget] [-s asmSid -o asmHome]
#                         <stateDir> <host> <sid>
# Copies the targets of the home's sysman/emd/targets.xml into <stateDir>/sysman/emd/targets.xml
# (laid out by "emctl deploy"), filling the markers of a cluster configuration: %HOSTNAME% with
# <host>, %VIP% with vip (else <host>), %EM_REPOS_SID% with <sid>, %LISTENER%, %LISTENER_TARGET%,
# %ASM_SID% and %ORACLEHOME% with the options' values. A target of the same type and name is
# replaced. The call is logged to <home>/stub.log.
use strict;
use File::Basename;
use Cwd qw(abs_path);

my $home = dirname(dirname(dirname(dirname(abs_path($0)))));
open(my $log, '>>', "$home/stub.log") or die "$home/stub.log: $!\n";
print $log "target_deploy.pl @ARGV\n";
close($log);

my %opt;
while (@ARGV && $ARGV[0] =~ /^-([vltso])$/) { shift; $opt{$1} = shift; }
die "usage: target_deploy.pl [options] <stateDir> <host> <sid>\n" unless @ARGV == 3;
my ($state, $host, $sid) = @ARGV;
my %marker = ('%HOSTNAME%' => $host, '%VIP%' => $opt{v} // $host, '%EM_REPOS_SID%' => $sid,
              '%LISTENER%' => $opt{l}, '%LISTENER_TARGET%' => $opt{t}, '%ASM_SID%' => $opt{s},
              '%ORACLEHOME%' => $opt{o});

sub slurp { open(my $f, '<', $_[0]) or die "$_[0]: $!\n"; local $/; return <$f>; }
my $xml = "$state/sysman/emd/targets.xml";
my $targets = slurp($xml);
$targets =~ s{<Targets\s*/>}{<Targets>\n</Targets>};
for my $t (slurp("$home/sysman/emd/targets.xml") =~ m{(<Target\b[^>]*?(?:/>|>.*?</Target>))}gs)
{
  for my $m (keys %marker)
  {
    next unless defined $marker{$m};
    (my $v = $marker{$m}) =~ s/&/&amp;/g;
    $v =~ s/</&lt;/g;
    $v =~ s/"/&quot;/g;
    $t =~ s/\Q$m\E/$v/g;
  }
  my ($type) = $t =~ /\bTYPE="([^"]*)"/;
  my ($name) = $t =~ /\bNAME="([^"]*)"/;
  my $same = qr{<Target\b(?=[^>]*\bTYPE="\Q$type\E")(?=[^>]*\bNAME="\Q$name\E")};
  $targets =~ s{\s*$same[^>]*?(?:/>|>.*?</Target>)}{}s;
  $targets =~ s{</Targets>}{  $t\n</Targets>};
}
open(my $out, '>', $xml) or die "$xml: $!\n";
print $out $targets;
close($out);
