%% Part of the loopback XMPP server that stands in for the provider's (see server.sh): the provider's
%% MUC service offers the room option muc#roomconfig_historylength, which ejabberd 23.01 lacks, and the
%% app answers it when it configures a room. This module offers that field in the room configuration
%% form sent to the client, valued with mod_muc's history_size (ejabberd keeps that many messages of
%% every room's history and has no per-room length: its form has no muc#maxhistoryfetch either), and
%% takes a submitted value out of the form on the way in, so the room accepts the configuration.
-module(mod_muc_historylength).
-behaviour(gen_mod).

-export([start/2, stop/1, reload/3, depends/2, mod_options/1, mod_doc/0,
         user_send_packet/1, user_receive_packet/1]).

-include("xmpp.hrl").

-define(HISTORYLENGTH, <<"muc#roomconfig_historylength">>).

start(Host, _Opts) ->
    ejabberd_hooks:add(user_send_packet, Host, ?MODULE, user_send_packet, 40),
    ejabberd_hooks:add(user_receive_packet, Host, ?MODULE, user_receive_packet, 40),
    ok.

stop(Host) ->
    ejabberd_hooks:delete(user_send_packet, Host, ?MODULE, user_send_packet, 40),
    ejabberd_hooks:delete(user_receive_packet, Host, ?MODULE, user_receive_packet, 40),
    ok.

reload(_Host, _NewOpts, _OldOpts) -> ok.
depends(_Host, _Opts) -> [].
mod_options(_Host) -> [].
mod_doc() -> #{}.

%% A submitted room configuration: the history length is taken out (ejabberd's is service-wide).
user_send_packet({#iq{type = set} = IQ, State} = Acc) ->
    case xmpp:get_subtag(IQ, #muc_owner{}) of
        #muc_owner{config = #xdata{type = submit, fields = Fs} = X} = Owner ->
            case lists:keymember(?HISTORYLENGTH, #xdata_field.var, Fs) of
                true ->
                    Fs1 = lists:keydelete(?HISTORYLENGTH, #xdata_field.var, Fs),
                    {xmpp:set_els(IQ, [Owner#muc_owner{config = X#xdata{fields = Fs1}}]), State};
                false ->
                    Acc
            end;
        _ ->
            Acc
    end;
user_send_packet(Acc) ->
    Acc.

%% A room configuration form sent to the client: it offers the history length too.
user_receive_packet({#iq{type = result, to = #jid{lserver = Host}} = IQ, State} = Acc) ->
    case xmpp:get_subtag(IQ, #muc_owner{}) of
        #muc_owner{config = #xdata{type = form, fields = Fs} = X} = Owner ->
            Size = integer_to_binary(mod_muc_opt:history_size(Host)),
            Field = #xdata_field{var = ?HISTORYLENGTH, type = 'text-single',
                                 label = <<"Maximum number of history messages">>, values = [Size]},
            {xmpp:set_els(IQ, [Owner#muc_owner{config = X#xdata{fields = Fs ++ [Field]}}]), State};
        _ ->
            Acc
    end;
user_receive_packet(Acc) ->
    Acc.
